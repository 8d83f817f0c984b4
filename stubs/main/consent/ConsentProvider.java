// Stand-in for the consent service, which no registry here serves: hands out the consent information.
package consent;

import android.content.Context;

public class ConsentProvider {
    public static ConsentInfo getConsentInfo(Context context) {
        return new ConsentInfo();
    }
}
