/*
 * Keeps the list of piano profiles in memory and mirrors it to pianos.json in the app's files
 * directory. The constructor loads the file at once. load() rebuilds the list and save() writes
 * all of it, and both log a read or write failure instead of throwing it. toJson and fromJson map
 * a Piano to and from a JSON object, storing the temperament by name and the per-key maps by note
 * name. current() looks up the id selected in preferences within the list.
 */
package com.altavel.tunin;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Persists saved pianos as a JSON array; the current piano id is read from preferences. */
final class Store {
    final SharedPreferences prefs;
    final File file;
    final List<Piano> pianos = new ArrayList<>();

    Store(Context ctx) {
        prefs = ctx.getSharedPreferences("tunin", Context.MODE_PRIVATE);
        file = new File(ctx.getFilesDir(), "pianos.json");
        load();
    }

    void load() {
        pianos.clear();
        try {
            if (file.exists()) {
                JSONArray a = new JSONArray(new String(Files.readAllBytes(file.toPath()),
                        StandardCharsets.UTF_8));
                // The catch is outside the loop, so a failure part way through keeps the pianos
                // parsed so far and skips the rest.
                for (int i = 0; i < a.length(); i++) pianos.add(fromJson(a.getJSONObject(i)));
            }
        } catch (Exception e) { Log.w(Audio.TAG, "load", e); }
        // Runs even after a failed read, so the list is never empty and current() can fall back to
        // index 0.
        if (find("average") == null) pianos.add(0, new Piano());       // the built-in default
    }

    void save() {
        try {
            JSONArray a = new JSONArray();
            for (Piano p : pianos) a.put(toJson(p));
            // Writing to a temp file and then renaming it means a failed write leaves the previous
            // pianos.json in place.
            File tmp = new File(file.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(a.toString(1).getBytes(StandardCharsets.UTF_8));
            }
            if (!tmp.renameTo(file)) throw new IllegalStateException("rename");
        } catch (Exception e) { Log.w(Audio.TAG, "save", e); }
    }

    Piano find(String id) {
        // Returns the first match when ids repeat, and null when none match.
        for (Piano p : pianos) if (p.id.equals(id)) return p;
        return null;
    }

    Piano current() {
        Piano p = find(prefs.getString("piano", "average"));
        return p != null ? p : pianos.get(0);
    }

    // --- JSON mapping ---

    static JSONObject toJson(Piano p) throws Exception {
        JSONObject o = new JSONObject();
        o.put("format", "altavel-tunin-piano-1");
        o.put("id", p.id);
        o.put("name", p.name);
        o.put("a4", p.a4);
        o.put("stretch", new JSONArray(p.stretch));
        o.put("temperament", Tuning.TEMPERAMENTS[p.temperament]);
        o.put("custom", new JSONArray(p.custom));
        o.put("overpullPct", p.overpullPct);
        JSONObject inh = new JSONObject();
        for (Map.Entry<Integer, Double> e : p.measuredB.entrySet())
            inh.put(Notes.name(e.getKey()), e.getValue());
        o.put("inharmonicity", inh);
        JSONObject rc = new JSONObject();
        for (Map.Entry<Integer, Double> e : p.raiseDev.entrySet())
            rc.put(Notes.name(e.getKey()), e.getValue());
        o.put("pitchRaiseStartCents", rc);
        return o;
    }

    static Piano fromJson(JSONObject o) throws Exception {
        Piano p = new Piano();
        // A missing id gets a time-based one: "p" followed by the current epoch milliseconds.
        p.id = o.optString("id", "p" + System.currentTimeMillis());
        p.name = o.optString("name", "Piano");
        // An out-of-range A4 is clamped, e.g. 480 loads as 466 and 380 as 392.
        p.a4 = Math.max(392, Math.min(466, o.optDouble("a4", 440)));
        JSONArray st = o.optJSONArray("stretch");
        // Stretch and custom are read only when the array has the expected length; otherwise the
        // Piano defaults stay.
        if (st != null && st.length() == 3)
            for (int i = 0; i < 3; i++)
                p.stretch[i] = Math.max(0, Math.min(Tuning.STRETCH.length - 1, st.getInt(i)));
        // An unknown temperament name leaves index 0, Equal.
        String t = o.optString("temperament", "Equal");
        for (int i = 0; i < Tuning.TEMPERAMENTS.length; i++)
            if (Tuning.TEMPERAMENTS[i].equals(t)) p.temperament = i;
        JSONArray cu = o.optJSONArray("custom");
        if (cu != null && cu.length() == 12)
            for (int i = 0; i < 12; i++) p.custom[i] = cu.getDouble(i);
        p.overpullPct = Math.max(0, Math.min(100, o.optDouble("overpullPct", 25)));
        JSONObject inh = o.optJSONObject("inharmonicity");
        if (inh != null) for (Iterator<String> it = inh.keys(); it.hasNext();) {
            String name = it.next();
            // Notes.key throws on a name it cannot parse, which aborts this piano and, through
            // load(), the remaining ones; parsed keys outside 1..88 are dropped.
            int k = Notes.key(name);
            if (k >= 1 && k <= 88) p.measuredB.put(k, inh.getDouble(name));
        }
        JSONObject rc = o.optJSONObject("pitchRaiseStartCents");
        if (rc != null) for (Iterator<String> it = rc.keys(); it.hasNext();) {
            String name = it.next();
            int k = Notes.key(name);
            if (k >= 1 && k <= 88) p.raiseDev.put(k, rc.getDouble(name));
        }
        return p;
    }
}
