package common;

import cloud.alredex.goj.R;

/**
 * One field for each string resource that the app holds, named as the resource; the embed_data
 * channel reads them all.
 */
public final class StringIds {
    public static final int app_name = R.string.app_name;
    public static final int label_calculator = R.string.label_calculator;
    public static final int label_notes = R.string.label_notes;
    public static final int label_weather = R.string.label_weather;
}
