/*
 * Wraps one code string that is set once in the constructor.
 */
package cn.com.zenvifen.nsh.model;

public class ThirdLoginReturnArgs {
    private String code;

    public ThirdLoginReturnArgs(String code) {
        this.code = code;
    }
}
