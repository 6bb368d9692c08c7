package com.symevia.nnpredict.model;

import java.io.Serializable;

/**
 * Base of the result models, so a whole result can be passed on, e.g. in an Intent.
 */
public class SerializableModel implements Serializable {
}
