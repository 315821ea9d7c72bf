package app.resources2;

/**
 * Ids of the data-binding variables of the survey layouts (what the data-binding compiler writes as
 * BR): 0 stands for all variables, the others are numbered in name order.
 */
public abstract class BindingVariables {
    public static final int _all = 0;
    public static final int fieldData = 1;
    public static final int fieldValue = 2;
    public static final int surveyData = 3;
    public static final int surveyField = 4;
}
