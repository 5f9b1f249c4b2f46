/*
 * Formats latitude and longitude as decimal degrees, as degrees and decimal minutes, or as
 * degrees, minutes and seconds, adding a hemisphere letter for the last two. One lazily created
 * instance holds the four letters, so setHemisphereLetters changes the output of every later call
 * made through getInstance. The DMS and DMM paths pass the absolute value to formatDegrees. It
 * returns colon-separated parts, which the Parts methods rebuild with degree, minute and second
 * marks.
 */
package app.ads;

import java.util.Locale;

import app.model.AppSettings;

public class CoordinateFormatter {
    private static CoordinateFormatter instance;

    private String northLetter;
    private String southLetter;
    private String eastLetter;
    private String westLetter;

    private CoordinateFormatter() {
        northLetter="N";
        southLetter="S";
        eastLetter="E";
        westLetter="W";
    }

    public static CoordinateFormatter getInstance() {
        if (instance == null) {
            instance = new CoordinateFormatter();
        }
        return instance;
    }

    /**
     * Returns a fixed sample text for each format and an empty string for any other value.
     */
    public String getPlaceholder(AppSettings.CoordinateFormat format) {
        switch(format) {
            case COORD_DD: return "-99,999999 °";
            case COORD_DMM: return "99°99,9999' W";
            case COORD_DMS: return "99°99'99,99\" W";
            default: return "";
        }
    }

    public String formatLatitude(double latOrLgn, AppSettings.CoordinateFormat format) {

        if(format == AppSettings.CoordinateFormat.COORD_DMS) {
            return formatLatitudeParts(latOrLgn, true);
        } else if(format == AppSettings.CoordinateFormat.COORD_DMM) {
            return formatLatitudeParts(latOrLgn, false);
        } else {
            // Decimal degrees keep their sign and six decimals, with a dot as separator because of
            // Locale.US.
            return String.format(Locale.US, "%1.6f °",latOrLgn);
        }
    }

    public String formatLongitude(double latOrLgn, AppSettings.CoordinateFormat format) {

        if(format == AppSettings.CoordinateFormat.COORD_DMS) {
            return formatLongitudeParts(latOrLgn, true);
        } else if(format == AppSettings.CoordinateFormat.COORD_DMM) {
            return formatLongitudeParts(latOrLgn, false);
        } else {
            return String.format(Locale.US, "%1.6f °",latOrLgn);
        }
    }

    private String formatLatitudeParts(double latOrLgn, boolean inDMS) {
        StringBuilder formated = new StringBuilder();
        String[] parts = formatDegrees(Math.abs(latOrLgn), inDMS).split(":");
        formated.append(parts[0]);
        formated.append("°");
        formated.append(parts[1]);
        formated.append("'");
        if(inDMS) {
            formated.append(parts[2]);
            formated.append("\"");
        }
        // The sign only picks the letter; zero counts as north.
        if(latOrLgn<0) {
            formated.append(" " + southLetter);
        } else {
            formated.append(" " + northLetter);
        }
        return formated.toString();
    }

    private String formatLongitudeParts(double latOrLgn, boolean inDMS) {
        StringBuilder formated = new StringBuilder();
        String[] parts = formatDegrees(Math.abs(latOrLgn), inDMS).split(":");
        formated.append(parts[0]);
        formated.append("°");
        formated.append(parts[1]);
        formated.append("'");
        if(inDMS) {
            formated.append(parts[2]);
            formated.append("\"");
        }
        if(latOrLgn<0) {
            formated.append(" " + westLetter);
        } else {
            formated.append(" " + eastLetter);
        }
        return formated.toString();
    }

    /**
     * Returns "deg:min" or "deg:min:sec", with degrees right-aligned in three characters. Minutes
     * and seconds use String.format without a locale, so their decimal separator follows the
     * device locale.
     */
    private static String formatDegrees(double maMesure, boolean isSecondDisplayed) {

        StringBuilder nouveauFormat = new StringBuilder();
        if(maMesure<0) {
            nouveauFormat.append('-');
            maMesure = -maMesure;
        }

        //Conversion des décimales en degrés, minutes et secondes

        // Rounded first to the last digit shown (0.001' or 0.1"), counted in whole units, so
        // that the minutes or seconds never show as 60.
        long unit = isSecondDisplayed ? 36000 : 60000;
        // 36000 counts tenths of a second per degree and 60000 counts thousandths of a minute. For
        // example, 45.50833 in DMM gives 2730500 units, which is 45 degrees with a remainder of
        // 30500, shown as 30.500 minutes.
        long units = Math.round(maMesure * unit);

        //Calcul des degrés
        int degre = 0;
        degre = (int) (units / unit);
        nouveauFormat.append(String.format("%3d", degre));

        //Calcul des minutes
        nouveauFormat.append(':');
        double minute = (units % unit) * 60.0 / unit;
        if(isSecondDisplayed) {
            // In DMS, 600 units make one minute. For 45.50833 this gives 1638300 units and a
            // remainder of 18300 after 45 degrees, so 30 minutes and 300 tenths, shown as 30.0
            // seconds.
            int nbMinutes = (int) (units % unit / 600);
            nouveauFormat.append(String.format("%02d", nbMinutes));

            //Calcul des secondes
            nouveauFormat.append(':');
            double secondes = (units % 600) / 10.0;
            nouveauFormat.append(String.format("%02.1f", secondes));
        } else {
            nouveauFormat.append(String.format("%02.3f", minute));
        }

        return nouveauFormat.toString();
    }

    public void setHemisphereLetters(String northLetter, String southLetter, String eastLetter, String westLetter) {
        this.northLetter = northLetter;
        this.southLetter = southLetter;
        this.eastLetter = eastLetter;
        this.westLetter = westLetter;
    }
}
