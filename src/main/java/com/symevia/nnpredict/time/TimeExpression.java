package com.symevia.nnpredict.time;

/**
 * One parsed piece of a time text. A new expression is of kind OTHER1 and unit OTHER2 until it is
 * set, so it is not pushed.
 */
public class TimeExpression {
    private TimeKind kind = TimeKind.OTHER1;
    private TimeUnit unit = TimeUnit.OTHER2;
    private int amount;
    /**
     * The text starts empty, not null.
     */
    private String text = "";
    /**
     * The fields start all 0, meaning nothing is set.
     */
    private DateFields fields = new DateFields();

    public TimeExpression() {
    }

    /**
     * The amount stays 0 until it is set.
     */
    public TimeExpression(TimeKind kind, TimeUnit unit) {
        this.kind = kind;
        this.unit = unit;
    }

    public TimeKind getKind() {
        return kind;
    }

    public void setKind(TimeKind kind) {
        this.kind = kind;
    }

    public TimeUnit getUnit() {
        return unit;
    }

    public void setUnit(TimeUnit unit) {
        this.unit = unit;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public DateFields getFields() {
        return fields;
    }

    public void setFields(DateFields fields) {
        this.fields = fields;
    }
}
