package com.garlevel.webapi;

import com.garlevel.eworkstyle.supportbeans.EWSessionBean;

import java.util.StringTokenizer;

/**
 * CustomSort Class For Implementing Hooks Facility
 */

public class CustomSort 
{
	/*
	 * Sort Function
	 * @param EWSessionBean objEWStyleSession
	 * @param String strDocList Document list as "id#name<>" entries
	 * @return String Sorted document list
	 */	
	public String sort(EWSessionBean  objEWStyleSession,String strDocList)
	{
		/*
		 *This Sample Code Can be used for sorting the document list 
		 * for viewing multiple documents of single object
		 * in this Doc name is annexure and its request is placed above it.
		 * and doc name containing signature in its name is placed at last
		 */

	   StringTokenizer ST = new StringTokenizer(strDocList,"<>");
	   int tempint = ST.countTokens();
	   
	   
	   // A single entry is returned as is, without the trailing "<>" that a rebuilt list gets.
	   if (tempint == 1)
	   {
	   		return strDocList;
	   }
	   
	   String datas[] = new String[tempint];
	   String request[] = new String[tempint];
	   String signature[] = new String[tempint];
	   String datas1[] = new String[tempint];
	   String request1[] = new String[tempint];
	   String signature1[] = new String[tempint];
	   
	   int x=0;
	   while(ST.hasMoreTokens())
	   {
	      String tempstr = ST.nextToken();
	      int y = tempstr.indexOf("#");
	   	  // Every entry needs a '#', or substring(0,-1) throws. The name keeps all text after the
	   	  // first '#'.
	   	  datas1[x] = tempstr.substring(0,y);
      	  datas[x] = tempstr.substring(y+1);
	      x++;
	   }
  	   int rno=0;
	   int Sno=0;
	   tempint =1;
	   int pos = 0;

	   // tempint always stays at pos+1, the index of the entry after pos.
	   while(tempint<=x)
	   {
		  // An annexure followed directly by a request is swapped so the request comes first.
		  // Signature names are collected and appended after all others.
		  if(datas[pos].toUpperCase().indexOf("ANNEXURE")!=-1)
		  {
		  	if(tempint<x)
		  	{
		  		if(datas[tempint].toUpperCase().indexOf("REQUEST")!=-1)
		  	    {
		  	    	request[rno] = datas[tempint];
		  	    	request1[rno] = datas1[tempint];
		  	    	request[rno+1] = datas[pos];
		  	    	request1[rno+1] = datas1[pos];
		  	    	rno=rno+2;
		  	    	pos=pos+2;
		  	    	tempint=tempint+2;
		  	    } 
                else if(datas[tempint].toUpperCase().indexOf("SIGNATURE")!=-1)
                {
		  	    	request[rno] = datas[pos];
		  	    	request1[rno] = datas1[pos];
		  	    	signature[Sno] = datas[tempint];
		  	    	signature1[Sno] = datas1[tempint];
		  	    	rno=rno+1;
		  	    	Sno=Sno+1;
		  	    	tempint=tempint+2;
		  	    	pos=pos+2;
                }
		        else
		        {
		  	    	request[rno] = datas[pos];
		  	    	request1[rno] = datas1[pos];
   		  	     	rno=rno+1;
		  	    	tempint=tempint+1;
		  	    	pos=pos+1;
		  	    }
			  }
			  else
		        {
		  	    	request[rno] = datas[pos];
		  	    	request1[rno] = datas1[pos];
   		  	     	rno=rno+1;
		  	    	tempint=tempint+1;
		  	    	pos=pos+1;
		  	    }
		  }
		  else if(datas[pos].toUpperCase().indexOf("SIGNATURE")!=-1)
		  {
   		  	signature[Sno] = datas[pos];
   		  	signature1[Sno] = datas1[pos];
		  	Sno++;
		  	tempint=tempint+1;
		  	pos=pos+1;
   		  	
		  }
		  else
		  {
   		  	request[rno] = datas[pos];
   		  	request1[rno] = datas1[pos];
		  	rno=rno+1;
		  	tempint=tempint+1;
		  	pos=pos+1;
		  }
	  }

	  
      // Example: "1#Annexure<>2#Request<>3#Signature" becomes
      // "2#Request<>1#Annexure<>3#Signature<>".
      String tempXML = "";
      String Outputdoc = "";
      for(x=0;x<rno;x++)
      {
      	Outputdoc = Outputdoc + request1[x]+"#"+request[x]+"<>";
      }
      
      for(x=0;x<Sno;x++)
      {
        Outputdoc = Outputdoc + signature1[x]+"#"+signature[x]+"<>";
      }
      tempXML = Outputdoc;
	   
      return tempXML;
	}
}
