package com.lansator.edgelauncher;

/**
 * The attribute sets declared in res/values/attrs.xml.
 */
public final class AttributeIds {
    private AttributeIds() {
    }

    /** largeStep, maxValue, minValue, smallStep, in that index order. */
    public static final int[] intValueChangePreference = R.styleable.IntValueChangePreference;

    public static final int[] alertDialogAttrs = R.styleable.ProgressAlertDialog;
}
