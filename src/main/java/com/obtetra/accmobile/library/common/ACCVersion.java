/*
 * Parses a dotted version string into four integer parts, major, minor, enhancement and service,
 * and orders versions by comparing those parts from most to least significant. Text goes in
 * through setStringVersion, which the constructor also uses, and is parsed at once; absent
 * trailing parts stay 0, so "5.4" is held as 5.4.0.0.
 */
package com.obtetra.accmobile.library.common;

public class ACCVersion {

	private int m_major = 0;
    private int m_minor = 0;
    private int m_enhancement = 0;
    private int m_service = 0;
    private String m_stringVersion;

	public ACCVersion(String ver) {
		setStringVersion(ver);
	}
	
	/**
	 * Walks the parts in order: a larger part returns true, an equal one passes to the next, and a
	 * smaller one falls through to false. Example: 5.4.2 against 5.3.9 is true at the minor part,
	 * and equal versions give false.
	 */
	public Boolean isGreaterThan(ACCVersion ver)
	{
        if (m_major > ver.getMajor()) {
            return true;
        }
        if (m_major == ver.getMajor()) {
            if (m_minor > ver.getMinor()) {
                return true;
            }
            if (m_minor == ver.getMinor()) {
                if (m_enhancement > ver.getEnhancement()) {
                    return true;
                }
                if (m_enhancement == ver.getEnhancement()) {
                    if (m_service > ver.getService()) {
                        return true;
                    }
                }
            }
        }
		return false;
	}
 
    /**
     * Same walk as isGreaterThan with the comparison reversed, so for equal versions both methods
     * return false.
     */
    public Boolean isLesserThan(ACCVersion ver)
    {
        if (m_major < ver.getMajor()) {
            return true;
        }
        if (m_major == ver.getMajor()) {
            if (m_minor < ver.getMinor()) {
                return true;
            }
            if (m_minor == ver.getMinor()) {
                if (m_enhancement < ver.getEnhancement()) {
                    return true;
                }
                if (m_enhancement == ver.getEnhancement()) {
                    if (m_service < ver.getService()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final ACCVersion other = (ACCVersion) obj;
        // Equal parts make equal versions, so "5.4" equals "5.4.0" and a null string is 0.0.0.0.
        return !isGreaterThan(other) && !isLesserThan(other);
    }

    /**
     * Base-31 mix of the parts, so equal parts give equal hashes as equals requires; 1.2 gives
     * ((1*31+2)*31+0)*31+0 = 31713.
     */
    public int hashCode() {
        return ((m_major * 31 + m_minor) * 31 + m_enhancement) * 31 + m_service;
    }

	private void parseString()
	{
        if (m_stringVersion == null || m_stringVersion.length() == 0) {
            return;
        }

        // The dot is escaped because split takes a regex; parts past the fourth are ignored, and a
        // non-numeric part makes parseInt throw NumberFormatException out to the caller.
        String[] split = m_stringVersion.split("\\.");
        if (split.length > 0) {
            m_major = Integer.parseInt(split[0]);
        }
        if (split.length > 1) {
            m_minor = Integer.parseInt(split[1]);
        }
        if (split.length > 2) {
            m_enhancement = Integer.parseInt(split[2]);
        }
        if (split.length > 3) {
            m_service = Integer.parseInt(split[3]);
        }
	}

    public int getMajor() {
        return m_major;
    }

    /**
     * Setting a part directly leaves the stored string as it was.
     */
    public void setMajor(int m_major) {
        this.m_major = m_major;
    }

    public int getMinor() {
        return m_minor;
    }

    public void setMinor(int m_minor) {
        this.m_minor = m_minor;
    }

    public int getEnhancement() {
        return m_enhancement;
    }

    public void setEnhancement(int m_enhancement) {
        this.m_enhancement = m_enhancement;
    }

    public int getService() {
        return m_service;
    }

    public void setService(int m_service) {
        this.m_service = m_service;
    }

    public String getStringVersion() {
        return m_stringVersion;
    }

    public void setStringVersion(String m_stringVersion) {
        this.m_stringVersion = m_stringVersion;
        parseString();
    }
}
