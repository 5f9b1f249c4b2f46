package app.ads;

import android.os.LocaleList;

import java.util.Locale;

public abstract class LocaleListFactory {

    // need to be created only for API >= 24
    public static LocaleList toLocaleList(Locale[] locales) {
        return new LocaleList(locales);
    }
}
