// Stand-in for the consent service, which no registry here serves: the consent information. An update succeeds later on the main thread, and the status is
// then 1, consent not required.
package consent;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentInfo {
    private int status = 0;

    public interface UpdateSuccessListener {
        void onUpdated();
    }

    public interface UpdateFailureListener {
        void onFailed(ConsentError error);
    }

    public void requestUpdate(Activity activity, ConsentParams params, UpdateSuccessListener onSuccess, UpdateFailureListener onFailure) {
        new Handler(Looper.getMainLooper()).post(() -> {
            status = 1;
            onSuccess.onUpdated();
        });
    }

    public int getStatus() {
        return status;
    }
}
