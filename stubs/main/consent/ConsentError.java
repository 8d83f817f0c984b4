// Stand-in for the consent service, which no registry here serves: the error of a failed update.
package consent;

public class ConsentError {
}
