/*
 * Names a list of KbArticle as a class, so KbManager can pass it to JsResult.getData.
 */
package ru.zaldevel.model;

import java.util.ArrayList;

public class KbArticlesArray extends ArrayList<KbArticle> {

    private static final long serialVersionUID = -6455930923141539347L;

}
