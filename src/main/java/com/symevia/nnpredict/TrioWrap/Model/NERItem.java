/*
 * Describes one recognized entity: its token, its tag string in ner, a probability, and optional
 * lists of detail records of several kinds. Each list has its own JSON key, and Gson maps the keys
 * onto the fields; a list whose key is absent stays null, since none is initialized. Every detail
 * record extends InfoBase, so each carries a url and an encodedIntent alongside its own fields.
 * All scalar detail values except the calendar timestamps, the train crossDays and the contact
 * flag are kept as strings.
 */
package com.symevia.nnpredict.TrioWrap.Model;

import com.google.gson.annotations.SerializedName;
import com.symevia.nnpredict.model.SerializableModel;

import java.util.ArrayList;

public class NERItem extends SerializableModel {
    /**
     * Text span the entity was found in; set by the two-argument constructor or read from the
     * token key.
     */
    @SerializedName("token")
    public String token;

    @SerializedName("film_list")
    public ArrayList<FilmInfo> filmInfoList;

    @SerializedName("cinemaInfo_list")
    public ArrayList<CinemaInfo> cinemaInfoList;

    @SerializedName("meituan_list")
    public ArrayList<MeituanInfo> meituanInfoList;

    @SerializedName("taokouling_list")
    public ArrayList<TaoKouLingInfo> taoKouLingInfoList;

    @SerializedName("feiyou_flight_list")
    public ArrayList<FeiyouFlightInfo> feiyouFlightInfoList;

    @SerializedName("train_list")
    public ArrayList<TrainInfo> trainInfoList;

    @SerializedName("address_list")
    public ArrayList<AddressInfo> addressInfoList;

    /**
     * Tag string; NERType defines the recognized tags, and isValidNer can check this value against
     * them.
     */
    @SerializedName("ner")
    public String ner;

    @SerializedName("person_list")
    public ArrayList<PersonInfo> personInfoList;

    /**
     * Read from ner_prob; stays 0.0 when the key is absent or when the two-argument constructor is
     * used.
     */
    @SerializedName("ner_prob")
    public double probability;

    @SerializedName("calendar_list")
    public ArrayList<CalendarInfo> calendarInfoList;

    @SerializedName("kuaidi_list")
    public ArrayList<ExpressInfo> expressInfoList;

    /**
     * Used by Gson and by callers that fill fields later; every field keeps its default, meaning
     * null lists and 0.0 probability.
     */
    public NERItem() {
    }

    /**
     * Sets only token and ner; every detail list stays null, so callers must null-check before
     * iterating.
     */
    public NERItem(String token, String ner) {
        this.token = token;
        this.ner = ner;
    }

    /**
     * The detail key holds this record's step list, which is null when the key is absent.
     */
    public static class ExpressInfo extends InfoBase {

        @SerializedName("id")
        public String id;

        @SerializedName("detail_url")
        public String detailUrl;

        @SerializedName("source")
        public String source;

        @SerializedName("vendor")
        public String vendor;

        @SerializedName("tel")
        public String tel;

        @SerializedName("state")
        public String state;

        @SerializedName("detail")
        public ArrayList<ExpressDetailInfo> expressDetailInfoList;
    }

    /**
     * One step of an ExpressInfo; it is also an InfoBase, so each step carries its own url and
     * encodedIntent.
     */
    public static class ExpressDetailInfo extends InfoBase {

        @SerializedName("time")
        public String time;

        @SerializedName("context")
        public String context;
    }

    /**
     * Both timestamps are longs that stay 0 when their keys are absent; no unit conversion is done
     * here.
     */
    public static class CalendarInfo extends InfoBase {

        @SerializedName("theme")
        public String theme;

        @SerializedName("startTimeStamp")
        public long startTimeStamp;

        @SerializedName("endTimeStamp")
        public long endTimeStamp;
    }

    public static class PersonInfo extends InfoBase {

        @SerializedName("name")
        public String name;

        @SerializedName("job")
        public String job;

        @SerializedName("pic_url")
        public String picUrl;

        @SerializedName("summary")
        public String summary;

        /**
         * False when is_contact is absent.
         */
        @SerializedName("is_contact")
        public boolean isContact;
    }

    public static class TrainInfo extends InfoBase {
        @SerializedName("from")
        public String from;

        @SerializedName("destination")
        public String destination;

        @SerializedName("start_time")
        public String startTime;

        @SerializedName("end_time")
        public String endTime;

        @SerializedName("id")
        public String id;

        /**
         * Starts at -1 and keeps that value when cross_days is absent, so a missing value reads as
         * -1 rather than 0.
         */
        @SerializedName("cross_days")
        public int crossDays = -1;
    }

    public static class AddressInfo extends InfoBase {
        @SerializedName("name")
        public String name;
    }

    public static class FeiyouFlightInfo extends InfoBase {

        @SerializedName("flightNo")
        public String flightNo;

        @SerializedName("flightCompany")
        public String flightCompany;

        @SerializedName("flightDepcode")
        public String flightDepcode;

        @SerializedName("flightArrcode")
        public String flightArrcode;

        /**
         * These two JSON keys start with a capital letter, unlike the others; Gson matches names
         * case-sensitively, so each annotation must keep that exact spelling.
         */
        @SerializedName("FlightHTerminal")
        public String flightStartTerminal;

        @SerializedName("FlightTerminal")
        public String flightEndTerminal;

        @SerializedName("flightDeptimePlanDate")
        public String flightDeptimePlanDate;

        @SerializedName("flightArrtimePlanDate")
        public String flightArrtimePlanDate;

        @SerializedName("flightDep")
        public String flightDepCity;

        @SerializedName("flightArr")
        public String flightArrCity;

        @SerializedName("flightDepAirport")
        public String flightDepAirport;

        @SerializedName("flightArrAirport")
        public String flightArrAirport;

        /**
         * Rate, duration and distance are all strings; convert them before doing arithmetic.
         */
        @SerializedName("ontimeRate")
        public String ontimeRate;

        @SerializedName("flightDuration")
        public String flightDuration;

        @SerializedName("distance")
        public String distance;
    }

    public static class TaoKouLingInfo extends InfoBase {

        @SerializedName("name")
        public String name;

        @SerializedName("price")
        public String price;

        @SerializedName("id")
        public String id;

        @SerializedName("thumb_pic_url")
        public String thumbPicUrl;

    }

    public static class MeituanInfo extends InfoBase {

        @SerializedName("id")
        public String id;

        @SerializedName("name")
        public String name;

        @SerializedName("address")
        public String address;

        @SerializedName("price")
        public String price;

        @SerializedName("point")
        public String point;

        @SerializedName("distance")
        public String distance;

        @SerializedName("phone")
        public String phone;

        @SerializedName("cityname")
        public String cityname;

        @SerializedName("frontimg")
        public String frontimg;

        @SerializedName("cate")
        public String cate;

        @SerializedName("subcate")
        public String subcate;

        @SerializedName("wifi")
        public String wifi;

        @SerializedName("waimai")
        public String waimai;

    }

    public static class CinemaInfo extends InfoBase {

        @SerializedName("type")
        public String type;

        @SerializedName("name")
        public String name;

        @SerializedName("point")
        public String point;

        @SerializedName("showst")
        public String showst;

    }

    public static class FilmInfo extends InfoBase {

        @SerializedName("id")
        public String id;

        @SerializedName("type")
        public String type;

        @SerializedName("name")
        public String name;

        @SerializedName("buy_url")
        public String buyUrl;

        @SerializedName("point")
        public String point;

        @SerializedName("direcotr")
        public String direcotr;

        @SerializedName("actor")
        public String actor;

        @SerializedName("posturl")
        public String posturl;

        @SerializedName("year")
        public String year;

        @SerializedName("summary")
        public String summary;

        @SerializedName("country")
        public String country;
    }

    /**
     * Abstract base of every detail record; Gson also fills inherited fields, so url and
     * encodedIntent are read for each subclass.
     */
    public abstract static class InfoBase extends SerializableModel {

        @SerializedName("url")
        public String url;

        @SerializedName("encoded_intent")
        public String encodedIntent;

    }
}
