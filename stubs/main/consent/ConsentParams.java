// Stand-in for the consent service, which no registry here serves: the parameters of an update,
// which this stand-in does not need.
package consent;

public class ConsentParams {
    public static class Builder {
        public Builder setUnderAgeTag(boolean underAge) {
            return this;
        }

        public ConsentParams build() {
            return new ConsentParams();
        }
    }
}
