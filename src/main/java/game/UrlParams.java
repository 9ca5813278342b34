/*
 * Wraps a string of the form "N&key=value&..." and pulls values out by plain substring search,
 * with no unescaping. getLeadingInt parses the part before the first '&', and getParam and
 * getIntParam look up one key.
 */
package game;

//基于位置解析的URL参数,格式为"&id=xxx&u=xxx&....."
public final class UrlParams
{
    private String query;

    public UrlParams()
    {
    	query = "";
    }

    public UrlParams(String str)
    {
    	query = str;
    }

    public final String toString()
    {
        return query;
    }

    /**
     * "27&a=1" gives 27, and a plain "5" gives 5; a non-numeric lead gives -1.
     */
    public final int getLeadingInt()
    {
        int j = query.indexOf("&");
        try
        {
            if (j == -1){
            	return Integer.parseInt(query);
            }else{
            	return Integer.parseInt(query.substring(0, j));
            }
        }
        catch (Exception ignored){
        }
        return -1;
    }

    public final int getIntParam(String s)
    {
        return GameBase.toInt(getParam(s));
    }
    
    /**
     * Matches "&key=", so a key at the very start without a leading '&' is not found. For
     * "5&id=7&u=x", key "id" gives "7"; a missing key gives "".
     */
    public final String getParam(String key)
    {
    	int keyIdx;
        try
        {
            key = "&" + key + "=";
            if ((keyIdx = query.indexOf(key)) == -1)
                return "";
            int idx0 = query.indexOf("=", keyIdx) + 1;
            int idx1;
            // The search starts after the key's own '&', so the value ends at the next '&' or at
            // the end of the string.
            if ((idx1 = query.indexOf("&", keyIdx + 1)) == -1)
                idx1 = query.length();
            return new String(query.substring(idx0, idx1));
        }
        catch (Exception ignored)
        {
        }
        return "";
    }
}
