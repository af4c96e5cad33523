/*
 * Holds one reminder: its text, the names of attached audio, image and document files, scheduling
 * strings, state flags and tags. fromJson and toJson map these to one flat JSON object, with the
 * two lists packed into delimited strings through AppFileUtil and the delay mode stored as its
 * numeric code. Additional plan entries are prefixed strings; removeExpiredPlanDates prunes them
 * and hasFuturePlan looks for one still ahead. addTag, setTags and getTags all work on one shared
 * tag list.
 */
package app.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONObject;

import app.util.AppFileUtil;

public class Reminder {
    public String text = "";
    public String audioName = "";
    public String imageName = "";
    public ArrayList<String> docNames = new ArrayList<>();
    public String date = "";
    public String time = "";
    public String completeDate = "";
    public String completeTime = "";
    public String planDate = "";
    public String planTime = "";
    public ArrayList<String> additionalPlanDateTimes = new ArrayList<>();
    public int reminderId;
    public boolean active;
    public boolean playing = false;
    public DelayType delayType = DelayType.normal;
    public boolean soundsAndLights = true;
    public long databaseId;
    private ArrayList<Tag> tags = new ArrayList<>();

    public Reminder() {
    }

    /**
     * Missing keys fall back to empty strings, 0 or false, except SoundsLights, which defaults to
     * true. Document names are split on ";" and plan entries on "; ", the same separators toJson
     * joins with. A parse error stops reading, keeping the fields not yet set.
     */
    void fromJson(String string) {
        try {
            JSONObject jsonItem = new JSONObject(string);
            databaseId = jsonItem.optLong("DatabaseID");
            text = jsonItem.optString("Text");
            audioName = jsonItem.optString("AudioName");
            imageName = jsonItem.optString("ImageName");
            docNames = AppFileUtil.splitToList(jsonItem.optString("DocNames"), ";");
            date = jsonItem.optString("Date");
            time = jsonItem.optString("Time");
            completeDate = jsonItem.optString("CompleteDate");
            completeTime = jsonItem.optString("CompleteTime");
            planDate = jsonItem.optString("PlanDate");
            planTime = jsonItem.optString("PlanTime");
            additionalPlanDateTimes = AppFileUtil.splitToList(jsonItem.optString("AdditionalPlanDateTimes"), "; ");
            reminderId = jsonItem.optInt("ID");
            active = jsonItem.optBoolean("Active");
            delayType = DelayType.fromCode(jsonItem.optInt("Delayed"));
            // An unknown Delayed code maps to none (-1), which is not kept; such a reminder
            // becomes normal.
            if (delayType.code < 0) {
                delayType = DelayType.normal;
                Log.i("JSON", delayType.toString());
            }
            soundsAndLights = jsonItem.optBoolean("SoundsLights", true);
            // A delayed reminder with no plan date or time of its own takes the reminder's date
            // and time.
            if (delayType.equals(DelayType.delayed)) {
                if (planDate.isEmpty())
                    planDate = date;
                if (planTime.isEmpty())
                    planTime = time;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Names are compared case-insensitively after trimming, so " Work" and "work" count as the
     * same tag. A duplicate returns false and is not added.
     */
    public boolean addTag(Tag tag) {
        boolean tagExists = false;
        for (Tag item : tags) {
            if (item.name.toLowerCase().trim().equals(tag.name.toLowerCase().trim())) {
                tagExists = true;
                break;
            }
        }
        if (!tagExists) {
            tags.add(tag);
            return true;
        } else
            return false;
    }

    /**
     * Matches by tag id only. A reminder with no tags returns ifNoTags instead of false.
     */
    public boolean hasTagIn(ArrayList<Tag> enabledTags, boolean ifNoTags) {
        if (tags.isEmpty())
            return ifNoTags;
        for (Tag tag : tags) {
            for (Tag enabledTag : enabledTags) {
                if (tag.id == enabledTag.id)
                    return true;
            }
        }
        return false;
    }

    /**
     * Entries prefixed exp: or sub: are always removed, and tmp: entries are removed outright when
     * removeTemp is true. Otherwise a date:<millis> entry, with or without a leading tmp:, is
     * removed once its time is before now. For example, with removeTemp false, tmp:date:1000 is
     * stripped to date:1000 and removed because 1000 is in the past. Other entries stay, and a
     * non-numeric date value throws NumberFormatException.
     */
    public void removeExpiredPlanDates(boolean removeTemp) {
        if (additionalPlanDateTimes != null && !additionalPlanDateTimes.isEmpty()) {
            long now = System.currentTimeMillis();
            ArrayList<String> expired = new ArrayList<>();
            for (String planDateTime : additionalPlanDateTimes) {
                if (planDateTime.startsWith("exp:")
                        || (removeTemp && planDateTime.startsWith("tmp:"))
                        || planDateTime.startsWith("sub:"))
                    expired.add(planDateTime);
                else {
                    String planDateTimeToCheck = planDateTime;
                    if (planDateTime.startsWith("tmp:"))
                        planDateTimeToCheck = planDateTime.replace("tmp:", "");
                    if (planDateTimeToCheck.startsWith("date:")) {
                        long time = Long.parseLong(planDateTimeToCheck.replace("date:", ""));
                        if (time < now)
                            expired.add(planDateTime);
                    }
                }
            }
            // Removal waits until after the loop because removing from the list while iterating
            // over it would throw ConcurrentModificationException.
            for (String exp : expired)
                additionalPlanDateTimes.remove(exp);
        }
    }

    /**
     * Returns the live list, not a copy, so changes the caller makes affect this reminder.
     */
    public ArrayList<Tag> getTags() {
        return tags;
    }

    /**
     * The first non-empty attachment decides, checked in the order image, audio, documents; with
     * none the type is text.
     */
    public ContentType getContentType() {
        if (!imageName.isEmpty())
            return ContentType.TypeImage;
        else if (!audioName.isEmpty())
            return ContentType.TypeAudio;
        else if (docNames.size() > 0)
            return ContentType.TypeDoc;
        else
            return ContentType.TypeText;
    }

    /**
     * True if any date: entry, optionally prefixed tmp:, lies strictly after now. Entries with
     * exp: or sub: never start with date: after the tmp: strip, so they are ignored.
     */
    public boolean hasFuturePlan() {
        if (additionalPlanDateTimes != null && !additionalPlanDateTimes.isEmpty()) {
            long now = System.currentTimeMillis();
            for (String planDateTime : additionalPlanDateTimes) {
                String planDateTimeToCheck = planDateTime;
                if (planDateTime.startsWith("tmp:"))
                    planDateTimeToCheck = planDateTime.replace("tmp:", "");
                if (planDateTimeToCheck.startsWith("date:")) {
                    long time = Long.parseLong(planDateTimeToCheck.replace("date:", ""));
                    if (time > now)
                        return true;
                }
            }
        }
        return false;
    }

    public boolean isDelayed() {
        return delayType.equals(DelayType.delayed);
    }

    /**
     * Copies the elements into the list already returned by getTags, so earlier holders of that
     * list see the change.
     */
    public void setTags(ArrayList<Tag> tags) {
        this.tags.clear();
        this.tags.addAll(tags);
    }

    String toJson() {
        JSONObject jsonEntry = new JSONObject();
        try {
            String additionalPlanDateTime = AppFileUtil.joinStrings(additionalPlanDateTimes, "; ");
            jsonEntry.put("DatabaseID", databaseId);
            jsonEntry.put("Text", text);
            jsonEntry.put("AudioName", audioName);
            jsonEntry.put("ImageName", imageName);
            jsonEntry.put("DocNames", AppFileUtil.joinStrings(docNames, ";"));
            jsonEntry.put("Date", date);
            jsonEntry.put("Time", time);
            jsonEntry.put("CompleteDate", completeDate);
            jsonEntry.put("CompleteTime", completeTime);
            jsonEntry.put("PlanDate", planDate);
            jsonEntry.put("PlanTime", planTime);
            jsonEntry.put("AdditionalPlanDateTimes", additionalPlanDateTime);
            jsonEntry.put("ID", reminderId);
            jsonEntry.put("Active", active);
            jsonEntry.put("Delayed", delayType.code);
            jsonEntry.put("SoundsLights", soundsAndLights);
        } catch (Exception e) {
        }
        return jsonEntry.toString();
    }

    @Override
    public String toString() {
        return text;
    }

    public enum ContentType {
        TypeText, TypeImage, TypeAudio, TypeDoc
    }

    /**
     * code is the value stored under Delayed in JSON; none (-1) marks a code that matched no other
     * constant.
     */
    public enum DelayType {
        normal(0),
        delayed(1),
        normalWithAlarms(2),
        none(-1);

        public int code;

        DelayType(int code) {
            this.code = code;
        }

        public static DelayType fromCode(int code) {
            for (DelayType type : DelayType.values()) {
                if (code == type.code)
                    return type;
            }
            return none;
        }
    }
}
