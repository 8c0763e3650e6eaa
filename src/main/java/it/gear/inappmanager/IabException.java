package it.gear.inappmanager;

/**
 * A billing operation that failed, with its result.
 */
public class IabException extends Exception {
    private final IabResult mResult;

    public IabException(int response, String message) {
        super(new IabResult(response, message).getMessage());
        mResult = new IabResult(response, message);
    }

    public IabResult getResult() {
        return mResult;
    }
}
