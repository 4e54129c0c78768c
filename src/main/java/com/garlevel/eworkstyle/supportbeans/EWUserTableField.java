/*
 * Builds and validates one XML Field fragment from the public name, type, length, attribute and
 * default-value fields. Callers set the fields directly or through the five-argument constructor,
 * then call getUserTableFieldXML. That method rejects an empty name or type, and requires a
 * positive length for char and varchar types. It escapes each text value through escapeXml and
 * writes the optional elements only when their fields are set.
 */
package com.garlevel.eworkstyle.supportbeans;

class EWUserTableField
{
	public String strName,strType,strAttribute, strDefaultValue;
	public int nLength; 
	
	public EWUserTableField()
	{
		// A length of -1 means no FieldLength element. Empty attribute and default strings
		// likewise leave out their elements.
		strName = ""; strType = "";nLength = -1;strAttribute = "";strDefaultValue="";
	}
	
	public EWUserTableField(String strName,String strType,int nLength,String strAttribute,String strDefaultValue)
	{
		this.strName = strName;
		this.strType = strType;
		this.nLength = nLength;
		this.strAttribute = strAttribute;
		this.strDefaultValue = strDefaultValue; 
	}
	
	public String getUserTableFieldXML()throws EWException
	{
		String strXML = "<Field>";
		if(strName.trim().equals("") || strType.trim().equals(""))
			throw new EWException("The field name and type cannot be empty.");
		else
		{
			// For example, type "VARCHAR" with length 0 throws, while type "int" with length -1
			// passes and writes no FieldLength element.
			if((strType.trim().equalsIgnoreCase("char") || strType.trim().equalsIgnoreCase("varchar")) && nLength <= 0)
				throw new EWException("The field length cannot be less than zero for character type fields..");
			else
			{
				strXML += "<Name>"+escapeXml(strName)+"</Name>";
				strXML += "<Type>"+escapeXml(strType)+"</Type>";
				if(nLength != -1)
					strXML += "<FieldLength>"+String.valueOf(nLength)+"</FieldLength>";
				if(!strAttribute.trim().equals(""))
					strXML += "<Attribute>"+escapeXml(strAttribute)+"</Attribute>";
				if(!strDefaultValue.trim().equals(""))
					strXML += "<Default>"+escapeXml(strDefaultValue)+"</Default>";
				strXML += "</Field>";
			}
		}
		return strXML;
	}

	private static String escapeXml(String value)
	{
		// String.valueOf turns a null argument into the four-character text "null" rather than
		// throwing.
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
