/*
 * Name and value pair that HttpUtil turns into query strings or maps.
 */
package jp.lanrador.http;

public class Param {
    String name = null;
    String value = null;

    Param(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
