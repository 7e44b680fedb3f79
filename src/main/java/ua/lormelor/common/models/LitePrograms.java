package ua.lormelor.common.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * The programmes around now of every channel, by channel id (POST program/lite), valid until ttl.
 */
public class LitePrograms {
    private Map<Integer, ArrayList<Program>> data;
    private Date ttl;

    public Map<Integer, ArrayList<Program>> getData() {
        return data;
    }

    public Date getTtl() {
        return ttl;
    }
}
