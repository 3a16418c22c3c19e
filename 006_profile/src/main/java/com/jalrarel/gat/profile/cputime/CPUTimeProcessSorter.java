/*
 * Orders rows of a JFace viewer by one chosen column and direction. The rows are either
 * CPUTimeProcessInfo entries or ISRInfo entries. Each shared instance carries a single signed sort
 * code: its magnitude picks the column and its sign picks ascending (positive) or descending
 * (negative). compare first uses the code's range to decide which of the two element types to cast
 * both elements to. It then switches on the exact code to read the matching getter from each
 * element. Codes that reach no returning case fall back to the inherited ViewerSorter comparison.
 */
package com.jalrarel.gat.profile.cputime;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

public class CPUTimeProcessSorter extends ViewerSorter {
    /**
     * Column codes start at 1 so that every code has a distinct negative twin, since 0 could not
     * be told apart from its negation. Codes 1 to 11 address process fields, 12 marks the end of
     * that group, and 13 to 16 address ISR fields.
     */
    private static final int NAME = 1;
    private static final int STATUS = 2;
    private static final int PID = 3;
    private static final int TGID = 4;
    private static final int CPUTIME = 5;
    private static final int PERCENTAGE = 6;
    private static final int ELAPSED = 7;
    private static final int USER = 8;
    private static final int KERNEL = 9;
    private static final int PROCESS_ISR_TYPE = 10;
    private static final int PROCESS_ISR_TIME = 11;
    private static final int PROCESS_END = 12;
    private static final int ISR_NAME = 13;
    private static final int ISR_NUMBER = 14;
    private static final int ISR_COUNT = 15;
    private static final int ISR_TOTAL_TIME = 16;

    /**
     * Ready-made sorters, one ascending and one descending per column, are the only instances,
     * because the constructor is private. Each descending instance passes the negated code; for
     * example, NAME_DESC holds -1.
     */
    public static final CPUTimeProcessSorter NAME_ASC = new CPUTimeProcessSorter(
            NAME);

    public static final CPUTimeProcessSorter NAME_DESC = new CPUTimeProcessSorter(
            -NAME);

    public static final CPUTimeProcessSorter STATUS_ASC = new CPUTimeProcessSorter(
            STATUS);

    public static final CPUTimeProcessSorter STATUS_DESC = new CPUTimeProcessSorter(
            -STATUS);

    public static final CPUTimeProcessSorter PID_ASC = new CPUTimeProcessSorter(
            PID);

    public static final CPUTimeProcessSorter PID_DESC = new CPUTimeProcessSorter(
            -PID);

    public static final CPUTimeProcessSorter TGID_ASC = new CPUTimeProcessSorter(
            TGID);

    public static final CPUTimeProcessSorter TGID_DESC = new CPUTimeProcessSorter(
            -TGID);

    public static final CPUTimeProcessSorter CPUTIME_ASC = new CPUTimeProcessSorter(
            CPUTIME);

    public static final CPUTimeProcessSorter CPUTIME_DESC = new CPUTimeProcessSorter(
            -CPUTIME);

    public static final CPUTimeProcessSorter PERCENTAGE_ASC = new CPUTimeProcessSorter(
            PERCENTAGE);

    public static final CPUTimeProcessSorter PERCENTAGE_DESC = new CPUTimeProcessSorter(
            -PERCENTAGE);

    public static final CPUTimeProcessSorter ELAPSED_ASC = new CPUTimeProcessSorter(
            ELAPSED);

    public static final CPUTimeProcessSorter ELAPSED_DESC = new CPUTimeProcessSorter(
            -ELAPSED);

    public static final CPUTimeProcessSorter USER_ASC = new CPUTimeProcessSorter(
            USER);

    public static final CPUTimeProcessSorter USER_DESC = new CPUTimeProcessSorter(
            -USER);

    public static final CPUTimeProcessSorter KERNEL_ASC = new CPUTimeProcessSorter(
            KERNEL);

    public static final CPUTimeProcessSorter KERNEL_DESC = new CPUTimeProcessSorter(
            -KERNEL);

    public static final CPUTimeProcessSorter PROCESS_ISR_TYPE_ASC = new CPUTimeProcessSorter(
            PROCESS_ISR_TYPE);

    public static final CPUTimeProcessSorter PROCESS_ISR_TYPE_DESC = new CPUTimeProcessSorter(
            -PROCESS_ISR_TYPE);

    public static final CPUTimeProcessSorter PROCESS_ISR_TIME_ASC = new CPUTimeProcessSorter(
            PROCESS_ISR_TIME);

    public static final CPUTimeProcessSorter PROCESS_ISR_TIME_DESC = new CPUTimeProcessSorter(
            -PROCESS_ISR_TIME);
    
    public static final CPUTimeProcessSorter ISR_NAME_ASC = new CPUTimeProcessSorter(
            ISR_NAME);

    public static final CPUTimeProcessSorter ISR_NAME_DESC = new CPUTimeProcessSorter(
            -ISR_NAME);

    public static final CPUTimeProcessSorter ISR_NUMBER_ASC = new CPUTimeProcessSorter(
            ISR_NUMBER);

    public static final CPUTimeProcessSorter ISR_NUMBER_DESC = new CPUTimeProcessSorter(
            -ISR_NUMBER);
    

    public static final CPUTimeProcessSorter ISR_COUNT_ASC = new CPUTimeProcessSorter(
            ISR_COUNT);

    public static final CPUTimeProcessSorter ISR_COUNT_DESC = new CPUTimeProcessSorter(
            -ISR_COUNT);
    

    public static final CPUTimeProcessSorter ISR_TOTAL_TIME_ASC = new CPUTimeProcessSorter(
            ISR_TOTAL_TIME);

    public static final CPUTimeProcessSorter ISR_TOTAL_TIME_DESC = new CPUTimeProcessSorter(
            -ISR_TOTAL_TIME);
        
    /**
     * Signed column code set once by the constructor and never changed afterwards, so a shared
     * instance always sorts the same way.
     */
    private int sortType;

    private CPUTimeProcessSorter(int sortType) {
        super();
        this.sortType = sortType;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.ViewerSorter#compare(org.eclipse.jface.viewers.Viewer,
     *      java.lang.Object, java.lang.Object)
     */
    @Override
    public int compare(Viewer viewer, Object e1, Object e2) {
        
        // Codes from -12 up to 11 are treated as process columns and all others as ISR columns. A
        // sorter must therefore only be installed on a viewer whose elements match its group, or
        // the casts throw ClassCastException. For example, ISR_NAME_DESC holds -13, which lies
        // below -12, so it takes the ISRInfo branch.
        if ((sortType >= -PROCESS_END) && (sortType < PROCESS_END)){
        
        CPUTimeProcessInfo p1 = (CPUTimeProcessInfo) e1;
        CPUTimeProcessInfo p2 = (CPUTimeProcessInfo) e2;

        switch (sortType) {
        // A code of -PROCESS_END lands here and breaks out of the switch, ending in the default
        // comparison at the bottom.
        case -PROCESS_END:
        case PROCESS_END:
            break;
        // Descending cases compare the second element to the first, reversing the ascending
        // result. With the names "alpha" and "beta", this case returns a positive value, so "beta"
        // is placed first.
        case -NAME:
            String l1 = p1.getProcessName();
            String l2 = p2.getProcessName();
            return l2.compareTo(l1);

        case NAME:
            l1 = p1.getProcessName();
            l2 = p2.getProcessName();
            return l1.compareTo(l2);

        case -STATUS:
            String s1 = p1.getStatus();
            String s2 = p2.getStatus();
            return s2.compareTo(s1);

        case STATUS:
            s1 = p1.getStatus();
            s2 = p2.getStatus();
            return s1.compareTo(s2);

        case -PID:
            // Numeric values are held as Integer or Double so compareTo can be used. With PIDs 3
            // and 7, the ascending case returns a negative value and puts 3 first, while the
            // descending case puts 7 first.
            Integer si1 = p1.getPid();
            Integer si2 = p2.getPid();
            return si2.compareTo(si1);

        case PID:
            si1 = p1.getPid();
            si2 = p2.getPid();
            return si1.compareTo(si2);

        case -TGID:
            Integer ti1 = p1.getTgid();
            Integer ti2 = p2.getTgid();
            return ti2.compareTo(ti1);

        case TGID:
            ti1 = p1.getTgid();
            ti2 = p2.getTgid();
            return ti1.compareTo(ti2);

        case -CPUTIME:
            // Double.compareTo gives a total order: NaN sorts after every other value and -0.0
            // before 0.0, unlike the < operator.
            Double d1 = p1.getCPUTime();
            Double d2 = p2.getCPUTime();
            return d2.compareTo(d1);

        case CPUTIME:
            d1 = p1.getCPUTime();
            d2 = p2.getCPUTime();
            return d1.compareTo(d2);

        case -PERCENTAGE:
            d1 = p1.getPercentage();
            d2 = p2.getPercentage();
            return d2.compareTo(d1);

        case PERCENTAGE:
            d1 = p1.getPercentage();
            d2 = p2.getPercentage();
            return d1.compareTo(d2);

        case -ELAPSED:
            d1 = p1.getElapsed();
            d2 = p2.getElapsed();
            return d2.compareTo(d1);

        case ELAPSED:
            d1 = p1.getElapsed();
            d2 = p2.getElapsed();
            return d1.compareTo(d2);

        case -USER:
            Integer i1 = p1.getUser();
            Integer i2 = p2.getUser();
            return i2.compareTo(i1);

        case USER:
            i1 = p1.getUser();
            i2 = p2.getUser();
            return i1.compareTo(i2);

        case -KERNEL:
            Integer j1 = p1.getKernel();
            Integer j2 = p2.getKernel();
            return j2.compareTo(j1);

        case KERNEL:
            j1 = p1.getKernel();
            j2 = p2.getKernel();
            return j1.compareTo(j2);

        case -PROCESS_ISR_TYPE:
            Integer k1 = p1.getISRType();
            Integer k2 = p2.getISRType();
            return k2.compareTo(k1);

        case PROCESS_ISR_TYPE:
            k1 = p1.getISRType();
            k2 = p2.getISRType();
            return k1.compareTo(k2);

        case -PROCESS_ISR_TIME:
            Double e1ISRTime = p1.getISRTime();
            Double e2ISRTime = p2.getISRTime();
            return e2ISRTime.compareTo(e1ISRTime);

        case PROCESS_ISR_TIME:
            e1ISRTime = p1.getISRTime();
            e2ISRTime = p2.getISRTime();
            return e1ISRTime.compareTo(e2ISRTime);

        }
        }else {
            
            // A positive code of 12 also arrives in this branch but matches no case below, so it
            // ends in the default comparison.
            ISRInfo p1 = (ISRInfo) e1;
            ISRInfo p2 = (ISRInfo) e2;

            switch (sortType) {
            case -ISR_TOTAL_TIME:
                // ISRInfo getters return primitives, which are boxed here so the same compareTo
                // pattern as the process columns applies.
                Double d1 = p1.getISRTotalTime();
                Double d2 = p2.getISRTotalTime();
                return d2.compareTo(d1);

            case ISR_TOTAL_TIME:
                d1 = p1.getISRTotalTime();
                d2 = p2.getISRTotalTime();
                return d1.compareTo(d2);

            case -ISR_COUNT:
                Integer si1 = p1.getISRCount();
                Integer si2 = p2.getISRCount();
                return si2.compareTo(si1);

            case ISR_COUNT:
                si1 = p1.getISRCount();
                si2 = p2.getISRCount();
                return si1.compareTo(si2);

            case -ISR_NUMBER:
                si1 = p1.getISRNumber();
                si2 = p2.getISRNumber();
                return si2.compareTo(si1);

            case ISR_NUMBER:
                si1 = p1.getISRNumber();
                si2 = p2.getISRNumber();
                return si1.compareTo(si2);

            case -ISR_NAME:
                // ISRInfo starts with a null name, so every element needs setISRName before
                // sorting by name, or compareTo throws NullPointerException.
                String s1 = p1.getISRName();
                String s2 = p2.getISRName();
                return s2.compareTo(s1);

            case ISR_NAME:
                s1 = p1.getISRName();
                s2 = p2.getISRName();
                return s1.compareTo(s2);

            }
        }

        // Reached by any code whose case above did not return; it delegates to the inherited
        // ViewerSorter comparison.
        return super.compare(viewer, e1, e2);
    }

}
