/*
 * Process-wide holder that passes two row lists and a position between callers by token. setData
 * stores them and returns a new sync number, and getData returns {vRows, inRows, position} only
 * for the latest number, else null.
 */
package com.quavelor.iris.fullwave.modele;

import com.quavelor.iris.fullwave.activity.Row;

import java.util.List;

public class ResultIPC {

    private int sync=0;
    private static ResultIPC instance;
    public static synchronized ResultIPC get(){
        if(instance==null){
            instance=new ResultIPC();
        }
        return instance;
    }

    private List<Row> vRows;
    private List<Row> inRows;
    private Position position;
    public int setData(List<Row> vRows, List<Row> inRows, Position position){
        this.vRows=vRows;
        this.inRows=inRows;
        this.position=position;
        return ++sync;
    }

    public Object []getData(int request){
        // Before any setData, sync is 0, so a request of 0 returns an array of three nulls.
        if(request==sync){
            return new Object[]{vRows, inRows, position};
        }else{
            return null;
        }
    }
}
