package app.core.model;

/**
 * One row of the statistics card: a label and its formatted value.
 */
public class StatisticRow {
    public String label;
    public String value;
}
