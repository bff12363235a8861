/*
 * Holds a language as an immutable code and display-name pair.
 */
package com.d4d.anelbee.models;

public class Language {
    private String m_code;
    private String m_name;

    public Language(String code, String name) {
        m_code = code;
        m_name = name;
    }

    public String getCode() {
        return m_code;
    }

    public String getName() {
        return m_name;
    }
}
