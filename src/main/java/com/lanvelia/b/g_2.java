package com.lanvelia.b;

/**
 * The user's info from a script: phone (a), register number (b), user code (c), house number (d).
 */
public class g_2 {
    public String a;
    public String b;
    public String c;
    public String d;

    public void a(String phone) {
        this.a = phone;
    }

    public void b(String registerNo) {
        this.b = registerNo;
    }

    public void c(String userCode) {
        this.c = userCode;
    }

    public void d(String houseNo) {
        this.d = houseNo;
    }
}
