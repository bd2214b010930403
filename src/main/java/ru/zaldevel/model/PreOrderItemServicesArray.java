/*
 * A named ArrayList of PreOrderItemService, giving Gson a concrete class to read a JSON array
 * into.
 */
package ru.zaldevel.model;

import java.util.ArrayList;

public class PreOrderItemServicesArray extends ArrayList<PreOrderItemService> {
    private static final long serialVersionUID = 9106369943241654070L;
}
