// Stand-in for the Kingdee FI basedata class kd.fi.bd.mircoservice.result.ServiceResult: a service's answer, a fastjson bean.
package kd.fi.bd.mircoservice.result;

public class ServiceResult<T> {
    private boolean success;
    private String message;

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
