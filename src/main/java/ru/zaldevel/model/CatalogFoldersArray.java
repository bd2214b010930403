/*
 * Named Serializable list type for CatalogFolder entries; it adds nothing beyond ArrayList.
 */
package ru.zaldevel.model;

import java.io.Serializable;
import java.util.ArrayList;

public class CatalogFoldersArray extends ArrayList<CatalogFolder> implements Serializable{

    private static final long serialVersionUID = 4435721776762135230L;
}
