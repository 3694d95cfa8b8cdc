/*
 * Keeps an ordered list of host entries without duplicates and converts it to and from a flat text
 * form. readFromString splits the text into groups of three and passes each group to addValue,
 * which drops repeats. writeToString produces the same text back, so a write followed by a read
 * restores the list in its order.
 */
package ru.calrania.delfinmobile.utils;

import java.util.ArrayList;

public class AlternateHosts extends ArrayList<AlternateHost> {
    public AlternateHosts() {
        super();
    }

    /**
     * Two entries match only when nickname, address and port are all equal. A match is never added
     * a second time; with toStart it is moved to the front instead.
     */
    public void addValue(AlternateHost ah, boolean toStart) {
        for(int i = 0; i < this.size(); i++){
            if (get(i).nickname.contentEquals(ah.nickname) &&
                    get(i).address.contentEquals(ah.address) &&
                    get(i).port.equals(ah.port)) {
                if (toStart) {
                    add(0, remove(i));
                }
                return;
            }
        }
        if (toStart) add(0, ah); else add(ah);
    }

    public void readFromString(String s) {
        String aNickname, aAddress, aPort;
        int curr;
        while (s.length() > 0) {
            curr = s.indexOf(";");
            if (curr == -1) return; else {
                aNickname = s.substring(0, curr);
                s = s.substring(curr + 1);
                curr = s.indexOf(";");
                if (curr == -1) return; else {
                    aAddress = s.substring(0, curr);
                    s = s.substring(curr + 1);
                    curr = s.indexOf(";");
                    if (curr == -1) return; else {
                        aPort = s.substring(0, curr);
                        s = s.substring(curr + 1);
                        // Each entry takes three ';'-terminated fields, so "a;h;80;b;k;81;" yields
                        // two entries. A trailing group without its third ';' is ignored, and a
                        // non-numeric port makes Integer.valueOf throw after the earlier entries
                        // were kept.
                        addValue(new AlternateHost(aNickname, aAddress, Integer.valueOf(aPort)), false);
                    }
                }
            }
        }
    }

    public String writeToString() {
        String ret = "";
        for (int i = 0; i < this.size(); i++) {
            ret = ret + get(i).nickname + ";" + get(i).address + ";" + get(i).port + ";";
        }
        return ret;
    }
}
