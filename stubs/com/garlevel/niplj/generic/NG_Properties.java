/* Stands in for the maker's imaging library (com.garlevel.niplj): a properties file, read as java.util.Properties reads one. */
package com.garlevel.niplj.generic;

import java.util.Properties;

public class NG_Properties extends Properties
{
}
