// Stand-in for the Kingdee Cosmic platform's app element of kd.bos.metadata.devportal.AppMetadata: the app's number.
package kd.bos.metadata.devportal;

public class AppElement {
    private final String number;

    public AppElement(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
