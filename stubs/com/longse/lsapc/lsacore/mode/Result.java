/*
 * Stand-in for the account service SDK's reply (com.longse.lsapc.lsacore), which can't be had
 * here: the command it answers, its result (0 is success) and what it carries.
 */
package com.longse.lsapc.lsacore.mode;

public class Result {
    private final int cmd;
    private final int execResult;
    private final Object obj;

    public Result(int cmd, int execResult, Object obj) {
        this.cmd = cmd;
        this.execResult = execResult;
        this.obj = obj;
    }

    public int getCmd() {
        return cmd;
    }

    public int getExecResult() {
        return execResult;
    }

    public Object getObj() {
        return obj;
    }

    @Override
    public String toString() {
        return "Result{cmd=" + cmd + ", execResult=" + execResult + ", obj=" + obj + "}";
    }
}
