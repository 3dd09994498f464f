/*
 * Plain holder of the login form's answer, with one getter and setter per key and no checks.
 */
package by.dalviria.dayaz.android.common.auth;

/**
 * Answer of the login form, keys a to e. a is 0 when the login failed; b to e are the user login,
 * unique login, session id and session number that later go into the comment cookie.
 */
public class LoginResult {

    /**
     * 0 means failure; the other values are not interpreted here.
     */
    private int a;
    /**
     * The values b to e are stored as received, including null.
     */
    private String b;
    private String c;
    private String d;
    private String e;

    public int getA() {
        return a;
    }

    public void setA(int a) {
        this.a = a;
    }

    public String getB() {
        return b;
    }

    public void setB(String b) {
        this.b = b;
    }

    public String getC() {
        return c;
    }

    public void setC(String c) {
        this.c = c;
    }

    public String getD() {
        return d;
    }

    public void setD(String d) {
        this.d = d;
    }

    public String getE() {
        return e;
    }

    public void setE(String e) {
        this.e = e;
    }

}
