/*
 * Plain holder for one saved host entry: a nickname, an address and a port, all set once by the
 * constructor.
 */
package ru.calrania.delfinmobile.utils;

public class AlternateHost {
    public String nickname;
    public String address;
    public Integer port;

    public AlternateHost (String nickname, String address, Integer port) {
        this.nickname = nickname;
        this.address = address;
        this.port = port;
    }
}
