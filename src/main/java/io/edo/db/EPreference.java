/*
 * Holds a user's preferences as a Realm object: time and date format, timezone, first day of week,
 * an autoMoveUnfinished flag, calendar sync and custom colours. Formats are stored as short codes
 * ("24h"/"ampm", "dmy"/"mdy") and turned back into patterns by the getters. Null formats and an
 * empty or null timezone fall back to device values from MSDate. Colours are kept as one
 * "|"-joined string and split again on read.
 */
package io.edo.db;

import io.edo.utils.Lists;
import io.edo.utils.MSDate;
import io.edo.utils.Strings;
import io.realm.RealmObject;

import java.util.List;

public class EPreference extends RealmObject {
    private String timeFormat; //time format. Default is device setting
    private String dateFormat; //date format
    private String timezone; //tz
    private Boolean weekStartsOnMonday;
    
    private Boolean autoMoveUnfinished;
    
    private String customColors;

    private Boolean syncCalendar;
    
    public static final int MAX_CUSTOM_COLORS=6;
    
    private final static String TIME_FORMAT_24="24h", TIME_FORMAT_AMPM="ampm";
    private final static String DATE_FORMAT_DMY="dmy", DATE_FORMAT_MDY="mdy";

    public EPreference(){
        this.timeFormat = null;
        this.dateFormat = null;
        setWeekStartsOnMonday(MSDate.isMondayFirstOnDevice());
        setTZ(null);
        setAutoMoveUnfinished(false);
        this.customColors = null;
    }
    
    /**
     * The bare constructor leaves syncCalendar null; this also sets it explicitly to false.
     */
    public static EPreference initialize(){
        EPreference pref = new EPreference();
        pref.setExternalCalendarSyncActivated(false);
        return pref;
    }
    
    public void setExternalCalendarSyncActivated(Boolean active){
        this.syncCalendar = active;
    }
    
    public boolean isOneExternalCalendarSynced(){
        return syncCalendar!=null && syncCalendar;
    }

// <editor-fold defaultstate="collapsed" desc="Time format">
    public void setTF(String timeFormat){
        // Any input other than exactly "HH:mm", including null, is stored as the am/pm code.
        if("HH:mm".equals(timeFormat))
            this.timeFormat = TIME_FORMAT_24;
        else
            this.timeFormat = TIME_FORMAT_AMPM;
    }
    
    public final boolean is24HourFormat(){
        return "HH:mm".equals(getTF());
    }
    
    public String getTF(){
        if(timeFormat==null)
            return MSDate.Formats.getDeviceTimeFormat();
        
        if(TIME_FORMAT_AMPM.equals(timeFormat))
            return "hh:mm a";
        else
            return "HH:mm";
    }
// </editor-fold>
    
// <editor-fold defaultstate="collapsed" desc="Date format">
    public void setDF(String dateFormat){
        // Any pattern other than exactly "dd MMM yyyy", including null, is stored as month-first.
        if("dd MMM yyyy".equals(dateFormat))
            this.dateFormat = DATE_FORMAT_DMY;
        else
            this.dateFormat = DATE_FORMAT_MDY;
    }
    
    public String getDF(){
        if(dateFormat==null)
            return MSDate.Formats.getDeviceDateFormat();
        
        if(DATE_FORMAT_MDY.equals(dateFormat))
            return "MMM dd yyyy";
        else
            return "dd MMM yyyy";
    }
// </editor-fold>
    
// <editor-fold defaultstate="collapsed" desc="Week starts on">
    public void setWeekStartsOnMonday(Boolean mondayEnabled){
        this.weekStartsOnMonday = mondayEnabled;
    }
    
    public boolean doesWeekStartsOnMonday(){
        // Unboxes the Boolean directly, relying on the constructor having set it from the device.
        return weekStartsOnMonday;
    }
    
    public final boolean isSundayFirst(){
        return !doesWeekStartsOnMonday();
    }
// </editor-fold>

    public void setTZ(String timezoneId){
        this.timezone = timezoneId;
    }
    
    //Timezone id. By default if not set, returns device timezone id
    public String getTZ(){
        // An empty id counts as unset, so setTZ("") also restores the device timezone.
        if(timezone==null || "".equals(timezone))
            return MSDate.getDeviceTimezoneId();
        return timezone;
    }
    
    public void setAutoMoveUnfinished(Boolean active){
        this.autoMoveUnfinished = active;
    }
    
    public boolean isAutoMoveUnfinished(){
        return autoMoveUnfinished!=null && autoMoveUnfinished;
    }
    
    public String[] getUserColors(){
        if(customColors!=null){
            // The regex "[|]" escapes the pipe, which split would read as alternation; "red|blue"
            // gives {"red","blue"}, and a single colour becomes a one-element array.
            if(customColors.contains("|"))
                return customColors.split("[|]");
            else
                return new String[]{customColors};
        }
        
        return new String[0];
    }
    
    public boolean addUserColor(String color){
        List<String> colors = Lists.newList(getUserColors());
        // The limit is MAX_CUSTOM_COLORS-1, so with 6 an add succeeds only while fewer than 5
        // colours exist; when full, nothing changes and false is returned.
        if(colors.size()<(MAX_CUSTOM_COLORS-1)){
            colors.add(color);
            setUserColors(colors);
            return true;
        }
        
        return false;
    }
    
    public boolean setUserColor(int index, String color){
        List<String> colors = Lists.newList(getUserColors());
        // Negative indexes clamp to 0; an index past the end appends instead, e.g. index 7 with 3
        // colours adds a fourth, subject to addUserColor's limit.
        if(index<0)
            index=0;
        if(colors.size()>index){
            colors.set(index, color);
            setUserColors(colors);
            return true;
        }
        
        return addUserColor(color);
    }
    
    public void setUserColors(List<String> colors){
        this.customColors = Strings.join(colors, "|");
    }
}
