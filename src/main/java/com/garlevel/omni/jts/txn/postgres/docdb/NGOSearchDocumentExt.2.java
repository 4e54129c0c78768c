package com.garlevel.omni.jts.txn.postgres.docdb;
import com.garlevel.omni.jts.txn.NGOServerInterface;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class NGOSearchDocumentExt extends NGOServerInterface 
{
	
	
	class Param 
	{
		int type 		= Types.INTEGER;
		String value	= null;

		Param() {};
		
		Param(int a_type, String a_value)
		{
			type = a_type;
			value = a_value;
		}
	}
	
	
	public static String replaceString(String str, String pattern, String replace) 
	{
		int s = 0;

	    try
	    {
    		for (s = str.indexOf(pattern); (s != -1); s = str.indexOf(pattern, s + replace.length())) 
	        {
     			StringBuffer result = new StringBuffer(str.substring(0, s));
	            result.append(replace);
	            result.append(str.substring(s + 1));
	            str = result.toString();
	        }
    	} catch (Exception e1) {};
	    return str;
	}
	
	 
	public static String processSearchString(String value)
	{
		String dbValue = "";
		// Escape single quotes
		
		String in = replaceString(value, "'", "''");
		
		if ((in.indexOf("*") > -1) || (in.indexOf("?") > -1)) 
		{
			// Escape the literal SQL wildcards '%' and '_'
			
			in = replaceString(in, "%", "/%");
			in = replaceString(in, "_", "/_");
			
			// Convert '?' to '_' - matches one character
			
			in = replaceString(in, "?", "_");
			
			// Convert '*' to '%' - matches any number of characters
			
			in = replaceString(in, "*", "%");
			dbValue = " LIKE '" + in.toUpperCase().trim() + "' ESCAPE '/'";
		}
		else dbValue = " = '" + in.toUpperCase().trim() + "'";
		
		return dbValue;
		
	}
	
	
	public static String processSearchString(String value, Param param)
	{
		String dbValue = "";
		// Escape single quotes
		
		String in = replaceString(value, "'", "''");
		
		if ((in.indexOf("*") > -1) || (in.indexOf("?") > -1)) 
		{
			// Escape the literal SQL wildcards '%' and '_'
			
			in = replaceString(in, "%", "/%"); 
			in = replaceString(in, "_", "/_");
			
			// Convert '?' to '_' - matches one character
			
			in = replaceString(in, "?", "_");
			
			// Convert '*' to '%' - matches any number of characters
			
			in = replaceString(in, "*", "%");
			param.type = Types.VARCHAR;
			param.value = in.toUpperCase().trim();
			dbValue = " LIKE ? ESCAPE '/'";
		}
		else 
		{
			param.type = Types.VARCHAR;
			param.value = in.toUpperCase().trim();
			dbValue = " = ? ";
		}
		
		return dbValue;
		
	}
	
	
	public String processSearchString(String value, ArrayList<Param> plist)
	{
		String dbValue = "";
		// Escape single quotes
		
		String in = replaceString(value, "'", "''");
		
		if ((in.indexOf("*") > -1) || (in.indexOf("?") > -1)) 
		{
			// Escape the literal SQL wildcards '%' and '_'
			
			in = replaceString(in, "%", "/%"); 
			in = replaceString(in, "_", "/_");
			
			// Convert '?' to '_' - matches one character
			
			in = replaceString(in, "?", "_");
			
			// Convert '*' to '%' - matches any number of characters
			
			in = replaceString(in, "*", "%");
			plist.add(new Param(Types.VARCHAR, in.toUpperCase().trim()));
			dbValue = " LIKE ? ESCAPE '/'";
		}
		else 
		{
			plist.add(new Param(Types.VARCHAR, in.toUpperCase().trim()));
			dbValue = " = ? ";
		}
		
		return dbValue;
		
	}
	
	
	public String processSearchString(String value, int iLength)
	{
		String dbValue = "";
		// Escape single quotes
		
		if ((value.indexOf("*") > -1) || (value.indexOf("?") > -1)) 
		{
			String in = replaceString(value, "'", "''");
			// Escape the literal SQL wildcards '%' and '_'
			in = replaceString(in, "%", "/%"); 
			in = replaceString(in, "_", "/_");
			
			// Convert '?' to '_' - matches one character
			
			in = replaceString(in, "?", "_");
			
			// Convert '*' to '%' - matches any number of characters
			
			in = replaceString(in, "*", "%");
			dbValue = " LIKE '" + in.toUpperCase().trim() + "' ESCAPE '/'";
		}
		else 
		{
			String in = replaceString(value, "'", "''");
			int iVal = in.length();
			// Pad with blanks up to the requested length
			while(iVal++ < iLength)
				in += " ";
			dbValue = " = '" + in.toUpperCase() + "'";
		}
		
		return dbValue;
		
	}
	
	
	public String processSearchString(Connection con, String value, String field)
	{
		int firstMatch = 0;
		int minTildePos = 0;
		int i = 0;
		String prefixSearch = null;
		String andClause = null;
		String finalString = null;
		
		firstMatch = value.indexOf("*");
		minTildePos = value.indexOf("?");
		i = value.length();
		
		if ((firstMatch == 0) && (( i> 0))) 
		{
			// Escape the literal SQL wildcards '%' and '_'
     		
			andClause = replaceString(value, "'", "''"); 
			andClause = replaceString(andClause, "%", "/%"); 
			andClause = replaceString(andClause, "_", "/_");
			
	        // Convert '?' to '_' - matches one character
			
			andClause = replaceString(andClause, "?", "_");
			
			// Convert '*' to '%' - matches any number of characters
			
			andClause = replaceString(andClause, "*", "%");
			andClause = field + " LIKE '" + andClause.toUpperCase().trim() + "' ESCAPE '/'";
			return andClause;
		}

	    if ((firstMatch <= -1) && (minTildePos <= -1))
	    {
	        value = replaceString(value, "'", "''");
	    	return (field + " = '" + value + "'");
	    }

	    if (firstMatch == -1)
	      firstMatch = minTildePos;
	    else if (minTildePos == -1)
	      firstMatch = firstMatch;
	    else if (minTildePos < firstMatch)
	      firstMatch = minTildePos;
	    else {
	      firstMatch = firstMatch;
	    }

	    if (firstMatch > 0) 
	    {
	        i = firstMatch;

	        prefixSearch = value.substring(0, i);
	        String upperPrefix = value.substring(0, i - 1);
	    	andClause = replaceString(value, "'", "''");
	        
	    	// Escape the literal SQL wildcards '%' and '_'
	    	andClause = replaceString(andClause, "%", "/%");
	    	andClause = replaceString(andClause, "_", "/_");

	        // Convert '?' to '_' - matches one character
	        andClause = replaceString(andClause, "?", "_");

	        // Convert '*' to '%' - matches any number of characters
	        andClause = replaceString(andClause, "*", "%");
	        
	        // Construct a range query for the prefixed matching
	        
	        char lastChar = prefixSearch.charAt(prefixSearch.length() - 1);
	        lastChar = (char) (lastChar + '\001');
	        
	        finalString = field + " >= '" + replaceString(prefixSearch, "'", "''") + "'" +
	        	" AND " + field + " < '" + replaceString(upperPrefix + lastChar, "'", "''") + "'" +
	        	" AND " + field + " LIKE " + "'" + andClause.toUpperCase().trim() + "' ESCAPE '/'";
	    	return finalString;

	    }
	    
	    return " (1 = 1) ";
	}
	
	
	public String processSearchString(Connection con, String value, String field, ArrayList<Param> plist)
	{
		int firstMatch = 0;
		int minTildePos = 0;
		int i = 0;
		String prefixSearch = null;
		String andClause = null;
		String finalString = null;
		
		firstMatch = value.indexOf("*");
		minTildePos = value.indexOf("?");
		i = value.length();
		
		if ((firstMatch == 0) && (( i> 0))) 
		{
			// Escape the literal SQL wildcards '%' and '_'
     		
			andClause = replaceString(value, "'", "''"); 
			andClause = replaceString(andClause, "%", "/%"); 
			andClause = replaceString(andClause, "_", "/_");
			
	        // Convert '?' to '_' - matches one character
			
			andClause = replaceString(andClause, "?", "_");
			
			// Convert '*' to '%' - matches any number of characters
			
			andClause = replaceString(andClause, "*", "%");
			plist.add(new Param(Types.VARCHAR, andClause.trim()));
			finalString = field + " LIKE ? ESCAPE '/'";
			return finalString;
		}

	    if ((firstMatch <= -1) && (minTildePos <= -1))
	    {
	        value = replaceString(value, "'", "''");
	        plist.add(new Param(Types.VARCHAR, value));
	    	return (field + " = ?");
	    }

	    if (firstMatch == -1)
	      firstMatch = minTildePos;
	    else if (minTildePos == -1)
	      firstMatch = firstMatch;
	    else if (minTildePos < firstMatch)
	      firstMatch = minTildePos;
	    else {
	      firstMatch = firstMatch;
	    }

	    if (firstMatch > 0) 
	    {
	        i = firstMatch;

	        prefixSearch = value.substring(0, i);
	        String upperPrefix = value.substring(0, i - 1);
	    	andClause = replaceString(value, "'", "''");
	        
	    	// Escape the literal SQL wildcards '%' and '_'
	    	andClause = replaceString(andClause, "%", "/%");
	    	andClause = replaceString(andClause, "_", "/_");

	        // Convert '?' to '_' - matches one character
	        andClause = replaceString(andClause, "?", "_");

	        // Convert '*' to '%' - matches any number of characters
	        andClause = replaceString(andClause, "*", "%");
	        
	        // Construct a range query for the prefixed matching
	        
	        char lastChar = prefixSearch.charAt(prefixSearch.length() - 1);
	        lastChar = (char) (lastChar + '\001');
	        
	        plist.add(new Param(Types.VARCHAR, prefixSearch));
	        plist.add(new Param(Types.VARCHAR, upperPrefix + lastChar));
	        plist.add(new Param(Types.VARCHAR, andClause.trim()));
	        
	        finalString = field + " >= ?" +
	        	" AND " + field + " < ?" +
	        	" AND " + field + " LIKE ? ESCAPE '/'";
	    	return finalString;

	    }
	    
	    return " (1 = 1) ";
	}
	
	
	public static String processSearchString(Connection con, String value, String field, int iLen)
	{
		int firstMatch = 0;
		int minTildePos = 0;
		int i = 0;
		String prefixSearch = null;
		String andClause = null;
		String finalString = null;
		
		firstMatch = value.indexOf("*");
		minTildePos = value.indexOf("?");

	    if ((firstMatch <= -1) && (minTildePos <= -1))
	    {
	        value = replaceString(value, "'", "''");
	    	return (field + " = '" + value + "'");
	    }

	    if (firstMatch == -1)
	      firstMatch = minTildePos;
	    else if (minTildePos == -1)
	      firstMatch = firstMatch;
	    else if (minTildePos < firstMatch)
	      firstMatch = minTildePos;
	    else {
	      firstMatch = firstMatch;
	    }

	    if (firstMatch > 0) 
	    {
	        i = firstMatch;

	        prefixSearch = value.substring(0, i);
	        String upperPrefix = value.substring(0, i - 1);
	    	andClause = replaceString(value, "'", "''");
	        
	    	// Escape the literal SQL wildcards '%' and '_'
	    	andClause = replaceString(andClause, "%", "/%");
	    	andClause = replaceString(andClause, "_", "/_");

	        // Convert '?' to '_' - matches one character
	        andClause = replaceString(andClause, "?", "_");

	        // Convert '*' to '%' - matches any number of characters
	        andClause = replaceString(andClause, "*", "%");
	        
	        // Construct a range query for the prefixed matching
	        
	        char lastChar = prefixSearch.charAt(prefixSearch.length() - 1);
	        lastChar = (char) (lastChar + '\001');
	        
	        finalString = field + " >= '" + replaceString(prefixSearch, "'", "''") + "'" +
	        	" AND " + field + " < '" + replaceString(upperPrefix + lastChar, "'", "''") + "'" +
	        	" AND " + field + " LIKE '" + andClause.trim() + "' ESCAPE '/'";
	    	return finalString;

	    }
	    
	    return " (1 = 1) ";
	}
	
	
	public String getSizeInKB(String size)
	{
		String sizeInKB = "";
		long sizeInLong = Long.valueOf(size);
		
		if(sizeInLong == 0)
		{
			sizeInKB = "0";
			sizeInKB = sizeInKB+"KB";
		}
		else
		{
			long sizeInKBinLong = sizeInLong/1024;
			long remainder = sizeInLong%1024;
			if(remainder > 0)
			{
				sizeInKBinLong = sizeInKBinLong+1;
				sizeInKB = String.valueOf(sizeInKBinLong);
				sizeInKB = sizeInKB+" KB";
			}
			else 
			{
				sizeInKB = String.valueOf(sizeInKBinLong);
				sizeInKB = sizeInKB+" KB";
			}
		}
		return sizeInKB;	
	}

	
	
	public void setValues(PreparedStatement ps, ArrayList plist) throws Exception
	{
		Date dt;
		Timestamp ts;
		java.sql.Date dtt;
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		
		Calendar cal;
  		
		int i = 0;

		ts = new Timestamp(0);
		dtt = new java.sql.Date(0);

     	for (Param pobj : (ArrayList<Param>) plist)
		{
    		switch (pobj.type)
    		{
    			case Types.INTEGER:
    				if (pobj.value == null) ps.setNull(i + 1, Types.INTEGER);
    				else ps.setInt(i + 1, Integer.parseInt(pobj.value));
    				break;

    		    case Types.VARCHAR:
    		    	if (pobj.value == null) ps.setNull(i + 1, Types.CHAR);
    		    	else ps.setString(i + 1, pobj.value);
    		    	break;

    		    case Types.TIMESTAMP:
    	    		if (pobj.value == null) ps.setNull(i + 1, Types.TIMESTAMP);
    	    		else
    	    		{
    	    			dt = sdf.parse(pobj.value);
    						
    	    			cal = Calendar.getInstance();
    	    			cal.setTime(dt);
    					
    	    			ts = new Timestamp(cal.getTimeInMillis());
    	     			ps.setTimestamp(i + 1, ts, cal);
    	    		}
    	    		break;

    		}
    		i++;
    	}
    }
	
}
