/*
 * Shows a month calendar of shifts. build lays out the month navigation and an empty content
 * container; load then requests "shifts/list" for the displayed month, and render fills the
 * container with a day grid plus shift cards grouped by day. The fields month and selectedDay hold
 * the shared view state. The navigation buttons change them and call load, while tapping a day or
 * the "all" button only changes selectedDay and re-renders loadedData without a new request.
 * loadRequest numbers the requests so that only the latest response is drawn.
 */
package de.tornera.mobile.v4.screens;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.tornera.mobile.v4.AppActivity;
import de.tornera.mobile.v4.BaseScreen;
import de.tornera.mobile.v4.UiKit;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CalendarScreen extends BaseScreen {
    private static final Locale DE=Locale.GERMANY;
    private static final DateTimeFormatter ISO=DateTimeFormatter.ISO_LOCAL_DATE;
    private static final DateTimeFormatter DAY=DateTimeFormatter.ofPattern("dd.MM.",DE);
    /**
     * Each load increments this; a response is drawn only while its captured number still equals
     * this field.
     */
    private long loadRequest;
    private YearMonth month=YearMonth.now();
    /**
     * Null means the whole month is listed below the grid; otherwise only that day's shifts are
     * listed.
     */
    private LocalDate selectedDay;
    /**
     * loadedData keeps the last rendered response so day taps can re-render without reloading;
     * load sets it to null while a request is pending.
     */
    private LinearLayout content;private TextView monthLabel;private JSONObject loadedData;

    @Override public String key(){return "calendar";}

    @Override public View build(AppActivity activity){
        page(activity,"Kalender","Einsatzkalender mit allen f\u00fcr dich sichtbaren Arbeitseins\u00e4tzen.");
        buildNavigation();
        page.addView(UiKit.gap(a,10));
        content=new LinearLayout(a);content.setOrientation(LinearLayout.VERTICAL);page.addView(content);
        // content must already be assigned here, because load returns immediately while content is
        // null.
        load();
        return page;
    }

    private void buildNavigation(){
        LinearLayout nav=UiKit.row(a);
        Button previous=UiKit.secondary(a,"\u2039");previous.setContentDescription("Vorheriger Monat");
        previous.setTag("calendar-previous");
        // Clearing selectedDay keeps a day from the previous month from staying selected; the next
        // button does the same.
        previous.setOnClickListener(v->{month=month.minusMonths(1);selectedDay=null;load();});
        nav.addView(previous,new LinearLayout.LayoutParams(UiKit.dp(a,52),UiKit.dp(a,46)));
        monthLabel=UiKit.h3(a,monthTitle());monthLabel.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams labelParams=new LinearLayout.LayoutParams(0,UiKit.dp(a,46),1);labelParams.leftMargin=UiKit.dp(a,6);
        nav.addView(monthLabel,labelParams);
        LinearLayout.LayoutParams buttonParams=new LinearLayout.LayoutParams(UiKit.dp(a,52),UiKit.dp(a,46));buttonParams.leftMargin=UiKit.dp(a,6);
        Button next=UiKit.secondary(a,"\u203a");next.setContentDescription("N\u00e4chster Monat");
        next.setTag("calendar-next");
        next.setOnClickListener(v->{month=month.plusMonths(1);selectedDay=null;load();});
        nav.addView(next,buttonParams);page.addView(nav);
        // Sets the day first and derives the month from it, so the grid jumps to the current month
        // with today selected.
        Button today=UiKit.secondary(a,"Heute");today.setTag("calendar-today");today.setOnClickListener(v->{selectedDay=LocalDate.now();month=YearMonth.from(selectedDay);load();});
        page.addView(UiKit.gap(a,7));page.addView(today,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,UiKit.dp(a,44)));
    }

    private void load(){
        // Guards against calls made before build has created the container.
        if(content==null)return;
        // Captures both the request number and the month, so the callback can tell whether
        // navigation happened while the request was pending.
        long request=++loadRequest;final YearMonth requestedMonth=month;
        loadedData=null;monthLabel.setText(monthTitle());content.removeAllViews();
        LinearLayout loading=UiKit.card(a);loading.addView(UiKit.progress(a,"Kalender wird geladen \u2026"));content.addView(loading);
        // The range covers the whole displayed month, e.g. February 2024 gives from 2024-02-01 to
        // 2024-02-29.
        JSONObject query=new JSONObject();put(query,"scope","calendar");put(query,"from",month.atDay(1).format(ISO));put(query,"to",month.atEndOfMonth().format(ISO));
        a.api().get("shifts/list",query,result->a.runOnUiThread(()->{
            // ignore responses of superseded requests
            if(request!=loadRequest||!requestedMonth.equals(month))return;
            if(!result.ok){content.removeAllViews();content.addView(UiKit.error(a,result.message));return;}
            render(result.data);
        }));
    }

    private void render(JSONObject data){
        loadedData=data;
        content.removeAllViews();JSONArray shifts=data.optJSONArray("shifts");
        // TreeMap with yyyy-MM-dd keys lists days chronologically, because the text order of these
        // keys matches date order.
        Map<String,List<JSONObject>> byDay=new TreeMap<>();Map<String,Integer> counts=new TreeMap<>();
        if(shifts!=null)for(int i=0;i<shifts.length();i++){
            JSONObject shift=shifts.optJSONObject(i);if(shift==null)continue;
            // Only the first ten characters of starts_at are used, e.g. "2024-03-05T08:00" gives
            // the key "2024-03-05"; shorter or unparsable values, and dates outside the shown
            // month, are skipped.
            String start=UiKit.value(shift,"starts_at");if(start.length()<10)continue;
            String key=start.substring(0,10);
            try{LocalDate day=LocalDate.parse(key,ISO);if(!YearMonth.from(day).equals(month))continue;}catch(Exception e){continue;}
            byDay.computeIfAbsent(key,k->new ArrayList<>()).add(shift);counts.put(key,counts.getOrDefault(key,0)+1);
        }
        // counts are built before the selected-day filter, so the grid keeps every day's badge
        // even while one day is selected.
        content.addView(monthGrid(counts));content.addView(UiKit.gap(a,14));
        content.addView(UiKit.section(a,selectedDay==null?"TERMINE IM MONAT":"TERMINE AM "+selectedDay.format(DateTimeFormatter.ofPattern("dd.MM.yyyy",DE))));
        // When a day is selected, all other days are dropped from byDay after the grid is built,
        // so only the list below narrows.
        if(selectedDay!=null){Button all=UiKit.secondary(a,"Alle Termine im Monat");all.setTag("calendar-all-days");all.setOnClickListener(v->{selectedDay=null;render(loadedData);});content.addView(UiKit.gap(a,6));content.addView(all,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,UiKit.dp(a,44)));byDay.entrySet().removeIf(e->!e.getKey().equals(selectedDay.format(ISO)));}
        content.addView(UiKit.gap(a,6));
        // The empty message depends on whether the whole month or a single selected day was
        // filtered.
        if(byDay.isEmpty()){LinearLayout empty=UiKit.card(a);empty.addView(UiKit.h3(a,"Keine sichtbaren Eins\u00e4tze"));empty.addView(UiKit.gap(a,3));empty.addView(UiKit.muted(a,selectedDay==null?"In diesem Monat sind keine f\u00fcr dich sichtbaren Arbeitseins\u00e4tze vorhanden.":"An diesem Tag sind keine f\u00fcr dich sichtbaren Arbeitseins\u00e4tze vorhanden."));content.addView(empty);return;}
        int section=0;
        for(Map.Entry<String,List<JSONObject>> dayShifts:byDay.entrySet()){
            LocalDate day;
            try{day=LocalDate.parse(dayShifts.getKey(),ISO);}catch(Exception e){continue;}
            // section counts the drawn day groups, so a gap is added only between groups and not
            // before the first.
            if(section++>0)content.addView(UiKit.gap(a,12));
            String weekday=day.getDayOfWeek().getDisplayName(TextStyle.FULL,DE);
            content.addView(UiKit.h3(a,weekday+", "+day.format(DAY)));content.addView(UiKit.gap(a,6));
            List<JSONObject> values=dayShifts.getValue();
            for(int i=0;i<values.size();i++){content.addView(shiftCard(values.get(i)));if(i<values.size()-1)content.addView(UiKit.gap(a,7));}
        }
    }

    private View monthGrid(Map<String,Integer> counts){
        LinearLayout card=UiKit.card(a);LinearLayout header=UiKit.row(a);
        String[] weekdays={"Mo","Di","Mi","Do","Fr","Sa","So"};
        for(String label:weekdays){
            TextView tv=UiKit.text(a,label,10,UiKit.MUTED,true);tv.setGravity(Gravity.CENTER);
            header.addView(tv,new LinearLayout.LayoutParams(0,UiKit.dp(a,28),1));
        }
        card.addView(header);card.addView(UiKit.gap(a,4));
        // firstColumn is the Monday-based offset of day 1: getValue gives Monday 1 to Sunday 7, so
        // a month starting on a Wednesday gets 2 leading blank cells.
        int firstColumn=month.atDay(1).getDayOfWeek().getValue()-1;LocalDate today=LocalDate.now();int dayNumber=1;
        // Six rows of seven cells always fit a month: at most 6 leading blanks plus 31 days is 37
        // cells, fewer than 42; leftover cells stay blank.
        for(int week=0;week<6;week++){
            LinearLayout row=UiKit.row(a);
            for(int column=0;column<7;column++){
                TextView cell;
                // Cells before firstColumn or after the month's last day get empty text and no
                // click handler.
                if((week*7)+column<firstColumn||dayNumber>month.lengthOfMonth())cell=UiKit.text(a,"",11,UiKit.MUTED,false);
                else{
                    LocalDate day=month.atDay(dayNumber++);int count=counts.getOrDefault(day.format(ISO),0);
                    // A day with shifts shows its count on a second line, e.g. "14\n• 2"; a day
                    // without shifts shows only its number.
                    String label=String.valueOf(day.getDayOfMonth())+(count>0?"\n\u2022 "+count:"");
                    boolean isToday=day.equals(today);boolean chosen=day.equals(selectedDay);
                    cell=UiKit.secondary(a,label);cell.setTextSize(11);cell.setPadding(0,0,0,0);
                    // The selected state wins over today for both the text colour and the
                    // background.
                    cell.setTextColor(chosen?Color.WHITE:(isToday?UiKit.BLUE:UiKit.INK));
                    cell.setSelected(chosen);
                    cell.setTag("calendar-day:"+day.format(ISO));
                    cell.setContentDescription(day.getDayOfWeek().getDisplayName(TextStyle.FULL,DE)+", "+day.format(DateTimeFormatter.ofPattern("dd.MM.yyyy",DE))+", "+count+(count==1?" Einsatz":" Eins\u00e4tze")+(chosen?", ausgew\u00e4hlt":""));
                    cell.setOnClickListener(v->{selectedDay=day;render(loadedData);});
                    cell.setBackground(chosen?UiKit.rounded(UiKit.BLUE,UiKit.dp(a,9),UiKit.BLUE,UiKit.dp(a,1)):(isToday?UiKit.rounded(UiKit.BLUE_SOFT,UiKit.dp(a,9),UiKit.BLUE,UiKit.dp(a,1)):UiKit.rounded(Color.WHITE,UiKit.dp(a,9),UiKit.BORDER,UiKit.dp(a,1))));
                }
                cell.setGravity(Gravity.CENTER);LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,UiKit.dp(a,52),1);
                if(column>0)params.leftMargin=UiKit.dp(a,3);
                row.addView(cell,params);
            }
            card.addView(row);if(week<5)card.addView(UiKit.gap(a,3));
        }
        return card;
    }

    private View shiftCard(JSONObject shift){
        LinearLayout card=UiKit.card(a);
        String category=UiKit.value(shift,"category_name");
        // The title falls back to the category name, then to "Einsatz".
        String title=UiKit.value(shift,"title");if(title.isEmpty())title=category;if(title.isEmpty())title="Einsatz";
        LinearLayout top=UiKit.row(a);
        TextView name=UiKit.h3(a,title);top.addView(name,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        String application=UiKit.value(shift,"application_status");
        // Either the assigned flag or an application_status of "assigned" shows "Eingeteilt",
        // which wins over "pending"; any other status shows no badge.
        if(UiKit.bool(shift,"assigned",false)||"assigned".equalsIgnoreCase(application))top.addView(UiKit.status(a,"Eingeteilt","active"));
        else if("pending".equalsIgnoreCase(application))top.addView(UiKit.status(a,"Bewerbung offen","pending"));
        card.addView(top);
        // The category appears as a subtitle only when it differs from the title, so a title that
        // fell back to the category is not repeated.
        if(!category.isEmpty()&&!category.equalsIgnoreCase(title)){card.addView(UiKit.gap(a,3));card.addView(UiKit.muted(a,category));}
        card.addView(UiKit.gap(a,7));card.addView(UiKit.strong(a,UiKit.dateRange(UiKit.value(shift,"starts_at"),UiKit.value(shift,"ends_at"))));
        String location=UiKit.value(shift,"location");if(!location.isEmpty()){card.addView(UiKit.gap(a,4));card.addView(UiKit.body(a,"\u2316  "+location));}
        card.addView(UiKit.gap(a,8));TextView open=UiKit.text(a,"Details \u00f6ffnen  \u203a",13,UiKit.BLUE,true);open.setGravity(Gravity.END);card.addView(open);
        // A missing or non-positive id leaves the card without a tag or click action.
        int shiftId=shift.optInt("id",0);
        if(shiftId>0){card.setTag("calendar-shift:"+shiftId);card.setOnClickListener(v->a.openShift(shiftId));}
        return card;
    }

    /**
     * Upper-cases the first letter of the month name and appends the year, giving e.g. "März
     * 2024".
     */
    private String monthTitle(){String monthName=month.getMonth().getDisplayName(TextStyle.FULL,DE);if(!monthName.isEmpty())monthName=monthName.substring(0,1).toUpperCase(DE)+monthName.substring(1);return monthName+" "+month.getYear();}
}
