package ua.lormelor.common.models;

import java.util.ArrayList;
import java.util.Date;

/**
 * One channel's programmes (GET program/full/{channel}), valid until ttl.
 */
public class Programs {
    private ArrayList<Program> data;
    private Date ttl;

    public ArrayList<Program> getData() {
        return data;
    }

    public Date getTtl() {
        return ttl;
    }
}
