/*
 * Holds one process-wide debug flag in a singleton, volatile so that a value set on one thread is
 * seen by others.
 */
package com.ixriza.ctk;

public class CTKLibrary {

    private static final CTKLibrary INSTANCE = new CTKLibrary();

    private volatile boolean debug;

    public static CTKLibrary getInstance() {
        return INSTANCE;
    }

    /**
     * debug模式下ping成功后不中断其它ping的线程
     */
    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
