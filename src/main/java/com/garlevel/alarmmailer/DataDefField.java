/*
 * Holds one field's name, type, attribute, id and value, each empty by default.
 */
package com.garlevel.alarmmailer;

class DataDefField
{
	String m_strFieldName = "";
	String m_strFieldType = "";
	String m_strFieldAttr = "";
	String m_strFieldId = "";
	String m_strFieldValue = "";
}
