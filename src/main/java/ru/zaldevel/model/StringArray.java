package ru.zaldevel.model;

import java.util.ArrayList;

/**
 * A concrete subclass keeps String as its element type, so Gson can deserialize into it directly.
 */
public class StringArray extends ArrayList<String> {
    private static final long serialVersionUID = 9010966346144231149L;
}
