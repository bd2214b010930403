/*
 * A named ArrayList of PreOrderItem, giving Gson a concrete class to read a JSON array of
 * pre-order items into.
 */
package ru.zaldevel.model;

import java.io.Serializable;
import java.util.ArrayList;

public class PreOrderItemsArray extends ArrayList<PreOrderItem> implements Serializable {
    private static final long serialVersionUID = -5415364623990426640L;
}
