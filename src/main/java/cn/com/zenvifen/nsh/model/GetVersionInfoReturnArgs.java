/*
 * Holds build, version and source values set by private field initializers.
 */
package cn.com.zenvifen.nsh.model;

public class GetVersionInfoReturnArgs {
    private int build = 53;
    private String version = "1.0.11";
    private int source = 1;
}
