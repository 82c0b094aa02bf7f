// Stand-in for the host platform's InteServiceHelper: a user's regional settings. Every user here
// has the one date format.
package kd.bos.servicehelper.inte;

public class InteServiceHelper {

    public static String getDateFormat(long userId) {
        return "yyyy-MM-dd";
    }
}
