/*
 * Forwards the end of a platform countdown to one listener and ignores each tick.
 */
package app.support;

public class CountdownTimer extends android.os.CountDownTimer {
    OnFinishListener listener;

    public CountdownTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    public void setOnFinishListener(OnFinishListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }

    @Override
    public void onFinish() {
        // setOnFinishListener must be called before the countdown ends, because listener is used
        // without a null check.
        listener.onFinish();
    }

    public interface OnFinishListener {
        void onFinish();
    }
}
