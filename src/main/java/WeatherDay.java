/*
 * Holds one day's forecast for a location: whole-number temperatures in the unit recorded by
 * metric, plus day name, description, humidity and wind text, and encoded icon bytes. toBytes and
 * the byte-array constructor form a pair that writes and reads the fields in the same order. index
 * is passed in by the caller rather than stored in the bytes. Getters convert temperature and wind
 * speed to the requested unit when read, and getIcon decodes the image on each call.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public final class WeatherDay
{
  /**
   * Record position set from outside; toBytes does not write it.
   */
  private int index;
  private boolean metric; // F ise metric olmayan değerlerdir
  private int location;
  private int high;
  private String dayName;
  private int low;
  private String description;
  private String humidity;
  private String windSpeed;
  /**
   * Encoded image data. It stays null after the (location, metric) constructor until setIcon is
   * called, and getIcon then returns null.
   */
  private byte[] icon;

  public WeatherDay (int location, boolean metric)
  {
    this.metric = metric;

    index = 0;
    this.location = location;
    high = low = 0;
    dayName = "";
    description = "";
    humidity = "";
    windSpeed = "";
  }

  /**
   * Deep copy: the strings are recreated and the icon array is copied element by element, so
   * changing the copy's array leaves the original untouched.
   */
  public WeatherDay (WeatherDay another)
  {
    this.index = another.index;
    this.metric = another.metric;
    this.location = another.location;
    this.high = another.high;
    this.low = another.low;
    this.dayName = new String (another.dayName);
    this.description = new String (another.description);
    this.humidity = new String (another.humidity);
    this.windSpeed = new String (another.windSpeed);
    this.icon = new byte[another.icon.length];
    for (int i = 0; i < icon.length; i++)
    {
      this.icon[i] = another.icon[i];
    }
  }

  /**
   * Reads in exactly the order toBytes writes: a boolean, three ints, four UTF strings, an int
   * length, then that many icon bytes. Any read failure is rethrown unchanged.
   */
  public WeatherDay (int index, byte[] bytes)
  {
    try
    {
      DataInputStream dis = new DataInputStream (new ByteArrayInputStream (bytes));

      this.index = index;
      metric = dis.readBoolean ();
      location = dis.readInt ();
      high = dis.readInt ();
      low = dis.readInt ();
      dayName = dis.readUTF ();
      description = dis.readUTF ();
      humidity = dis.readUTF ();
      windSpeed = dis.readUTF ();
      icon = new byte[dis.readInt ()];
      dis.readFully (icon);
    }
    catch (Throwable t)
    {
      throw rethrow (t);
    }
  }

  public final void setIndex (int index)
  {
    this.index = index;
  }

  public final void setHigh (int high)
  {
    this.high = high;
  }

  public final void setLow (int low)
  {
    this.low = low;
  }

 public final void setDayName (String dayName)
  {
    this.dayName = dayName;
  }

  public final void setDescription (String description)
  {
    this.description = description;
  }

  public final void setHumidity (String humidity)
  {
    this.humidity = humidity;
  }

  public final void setWindSpeed (String windSpeed)
  {
    this.windSpeed = windSpeed;
  }

  /**
   * Stores the array reference itself, so later changes to that array show up in this object.
   */
  public final void setIcon (byte[] iconBytes)
  {
    this.icon = iconBytes;
  }

  public final int getIndex ()
  {
    return index;
  }

  public final int getLocation ()
  {
    return location;
  }

  /**
   * Converts with integer arithmetic, which truncates toward zero; for example, metric 20 shown in
   * Fahrenheit is 20*9/5+32 = 68, and non-metric 50 shown in Celsius is (50-32)*5/9 = 10.
   */
  public final String getHighTemp (boolean celsius)
  {
    if (metric)
    {
      if (celsius)
      {
        return String.valueOf (high) + '\u00b0' + "C";
      }
      else
      {
        return String.valueOf(high * 9/5 + 32) + '\u00b0' + "F";
      }
    }
    else
    {
      if (celsius)
      {
        return String.valueOf((high - 32) * 5/9) + '\u00b0' + "C";
      }
      else
      {
        return String.valueOf(high) + '\u00b0' + "F";
      }
    }
  }

  /**
   * Same conversion as getHighTemp, applied to low; for example, non-metric 33 shown in Celsius is
   * 1*5/9 = 0.
   */
  public final String getLowTemp (boolean celsius)
  {
    if (metric)
    {
      if (celsius)
      {
        return String.valueOf (low) + '\u00b0' + "C";
      }
      else
      {
        return String.valueOf(low * 9/5 + 32) + '\u00b0' + "F";
      }
    }
    else
    {
      if (celsius)
      {
        return String.valueOf((low - 32) * 5/9) + '\u00b0' + "C";
      }
      else
      {
        return String.valueOf(low) + '\u00b0' + "F";
      }
    }
  }   

  public final String getDayName ()
  {
    return dayName;
  }

  public final String getDescription ()
  {
    return description;
  }

  public final String getHumidity ()
  {
    return humidity;
  }

  /**
   * The parameter picks the output unit. When it differs from the stored one, the digits just
   * before the unit suffix are scaled and the suffix is swapped, keeping the text before and
   * after.
   */
  public final String getWindSpeed (boolean metric)
  {
    int endIndex;
    int startIndex;
    String numberString;

    if (this.metric)
    {
      if (metric)
      {
        return windSpeed;
      }
      else
      {
        endIndex = windSpeed.indexOf (" km/h") + " km/h".length ();
        startIndex = 0;
        numberString = "";

        // Walks left from the character before the suffix, collecting digits; "NW 20 km/h" gives
        // "20" and startIndex 3, so the result is "NW 12 mph", since 20*62/100 = 12. Without the
        // suffix, indexOf gives -1, the loop does not run and the text is returned unchanged.
        for (int i = endIndex - " km/h".length () - 1; i >= 0; i--)
        {
          if (!Character.isDigit (windSpeed.charAt(i)))
          {
            startIndex = i + 1;
            break;
          }

          numberString = String.valueOf (windSpeed.charAt (i)) + numberString;
        }

        if (!numberString.equals (""))
        {
          try
          {
            return windSpeed.substring (0, startIndex) + String.valueOf(Integer.parseInt (numberString) * 62/100) + " mph" + windSpeed.substring (endIndex);
          }
          catch (Exception e)
          {
            return windSpeed;
          }
        }
        else
        {
          return windSpeed;
        }
      }
    }
    else
    {
      if (metric)
      {
        endIndex = windSpeed.indexOf (" mph") + " mph".length ();
        startIndex = 0;
        numberString = "";

        for (int i = endIndex - " mph".length () - 1; i >= 0; i--)
        {
          if (!Character.isDigit (windSpeed.charAt(i)))
          {
            startIndex = i + 1;
            break;
          }

          numberString = String.valueOf (windSpeed.charAt (i)) + numberString;
        }

        if (!numberString.equals (""))
        {
          try
          {
            // Converts mph to km/h with 161/100; for example, 10 mph becomes 16 km/h.
            return windSpeed.substring (0, startIndex) + String.valueOf(Integer.parseInt (numberString) * 161/100) + " km/h" + windSpeed.substring (endIndex);
          }
          catch (Exception e)
          {
            return windSpeed;
          }
        }
        else
        {
          return windSpeed;
        }
      }
      else
      {
        return windSpeed;
      }
    }
  }

  /**
   * Decodes the bytes on each call. Any failure, including null bytes, gives null, which paint
   * treats as no icon.
   */
  public final Image getIcon ()
  {
    try
    {
      return Image.createImage (icon, 0, icon.length);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Writes the fields in the order the byte-array constructor reads them, leaving index out.
   */
  public final byte[] toBytes ()
  {
    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream ();
      DataOutputStream dos = new DataOutputStream (baos);

      dos.writeBoolean (metric);
      dos.writeInt (location);
      dos.writeInt (high);
      dos.writeInt (low);
      dos.writeUTF (dayName);
      dos.writeUTF (description);
      dos.writeUTF (humidity);
      dos.writeUTF (windSpeed);
      dos.writeInt (icon.length);
      dos.write (icon);

      return baos.toByteArray ();
    }
    catch (Throwable t)
    {
      throw rethrow (t);
    }
  }

  // Rethrows the given exception unchanged without declaring it
  @SuppressWarnings ("unchecked")
  private static <T extends Throwable> RuntimeException rethrow (Throwable thrown) throws T
  {
    // The cast to T is unchecked and erased, so the original throwable is thrown as it is. Callers
    // write throw rethrow(t) only so the compiler sees the branch end, because this method never
    // returns.
    throw (T) thrown;
  }
}
