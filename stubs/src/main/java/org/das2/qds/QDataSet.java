package org.das2.qds;

/**
 * Stand-in for the QDataSet interface of the das2 data model, which no registry here serves. It
 * holds only the members that this project's code and scripts call on a data set.
 */
public interface QDataSet {

    void putProperty(String name, Object value);

    QDataSet eq(Object value);

    QDataSet gt(Object value);
}
