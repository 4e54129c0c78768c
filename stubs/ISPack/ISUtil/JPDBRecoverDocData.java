/* Stands in for the image-server SDK (ISPack): the rest of a document's recovery information. The stand-in's
 * recovery record holds nothing beyond what JPISRecoverDoc takes, so this holder stays empty. */
package ISPack.ISUtil;

public class JPDBRecoverDocData
{
}
