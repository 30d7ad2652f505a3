/*
 * Draws a scrollable weather screen for one saved city at a time: a blue header with the city's
 * position and label, four centred lines for the first forecast entry, one striped row per
 * remaining entry, and a footer with the saved time. The constructor and finishUpdating take the
 * city list from LocationStore, and loadSelected copies the selected city's forecasts from
 * WeatherStore into fields that paint reads. Left/right keys and horizontal swipes move the
 * selection with wrap-around and then reload. Up/down keys and vertical drags change scrollOffset,
 * which paint clamps again on each redraw. Every event handler and public method locks the canvas,
 * apart from the constructor and pointerPressed.
 */
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ForecastCanvas extends Canvas
{
  /**
   * Touch-down point of the current gesture. The value -1 means no gesture is tracked, and
   * pointerReleased checks for it before treating a release as a swipe.
   */
  private int pressX;
  private int pressY;
  /**
   * Last pointer position seen while dragging, so each pointerDragged call scrolls by the movement
   * since the previous event, not since the press.
   */
  private int dragX;
  private int dragY;

  /**
   * boldFont is used only for the no-data message. headerFont also sets the width of the updating
   * banner, whose text is drawn in statusFont.
   */
  private Font boldFont;
  private Font headerFont;
  private Font statusFont;
  private Font topLineFont;
  private Font rowFont;
  private Font dateFont;

  /**
   * Mirrors forecasts.size(). Entry 0 fills the four top lines and entries 1 to itemCount-1 become
   * rows, so the content height is headerHeight + 4*topLineHeight + rowHeight*(itemCount-1) +
   * footerHeight.
   */
  private int itemCount;
  private int headerHeight;
  private int topLineHeight;
  /**
   * Starts as the row font height plus 2, but paint raises it to fit the tallest icon, and the
   * scroll handlers reuse whatever value the last paint left.
   */
  private int rowHeight;
  private int footerHeight;
  /**
   * Pixels of content scrolled off the top, kept between 0 and content height minus canvas height;
   * for example, 156 px of content on a 120 px canvas allows 0 to 36.
   */
  private int scrollOffset;

  private int selectedIndex;
  private String headerText;
  private Date updateDate;
  /**
   * When true, paint overlays a status banner in the top-right corner. startUpdating sets it and
   * finishUpdating clears it.
   */
  private boolean updating;

  /**
   * PlaceRecord list that selectedIndex points into. finishUpdating replaces it as a whole.
   */
  private Vector cities;
  /**
   * WeatherDay entries for the selected city, replaced by loadSelected and read by paint.
   */
  private Vector forecasts;

  public ForecastCanvas (String title, int cityId, boolean updating)
  {
    // All four pointer fields start at the -1 sentinel, so a release before any press is not taken
    // as a swipe.
    pressX = dragX = pressY = dragY = -1;

    boldFont = Font.getFont (Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    headerFont = Font.getFont (Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    statusFont = Font.getFont (Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    topLineFont = Font.getFont (Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    rowFont = Font.getFont (Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    dateFont = Font.getFont (Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    setTitle (title);
    this.updating = updating;
    headerText = "";
    updateDate = null;

    cities = LocationStore.getLocations ();

    headerHeight = headerFont.getHeight () + 2;

    scrollOffset = 0;
    itemCount = 0;
    selectedIndex = 0;
    forecasts = null;
    // Looks up the requested city id by PlaceRecord index. If no city matches, selectedIndex stays
    // 0 and the first city is shown.
    for (int i = 0; i < cities.size (); i++)
    {
      if (((PlaceRecord) cities.elementAt (i)).getIndex () == cityId)
      {
        selectedIndex = i;
        break;
      }
    }
    loadSelected ();

    // Heights are computed only when there is data. With none they are zero, matching what paint
    // sets in its empty branch.
    if (itemCount > 0)
    {
      topLineHeight = topLineFont.getHeight () + 2;
      rowHeight = rowFont.getHeight () + 2;
      footerHeight = dateFont.getHeight () + 2;
    }
    else
    {
      topLineHeight = 0;
      rowHeight = 0;
      footerHeight = 0;
    }
  }

  /**
   * Advances the selection and wraps to 0 after the last city; for example, with 3 cities index 2
   * becomes 0. The caller must call loadSelected afterwards to refresh the shown data.
   */
  private void selectNext ()
  {
    synchronized (this)
    {
      if (selectedIndex < cities.size () - 1)
      {
        selectedIndex++;
      }
      else
      {
        selectedIndex = 0;
      }
    }
  }

  /**
   * Steps back and wraps to the last city; for example, index 0 of 3 becomes 2. With no cities it
   * leaves -1, which loadSelected ignores and finishUpdating resets to 0 once cities exist.
   */
  private void selectPrevious ()
  {
    synchronized (this)
    {
      if (selectedIndex > 0)
      {
        selectedIndex--;
      }
      else
      {
        selectedIndex = cities.size () - 1;
      }
    }
  }

  /**
   * Copies the selected city's header, saved time and forecast list into the fields paint uses, so
   * it must run after any change to selectedIndex or cities.
   */
  private void loadSelected ()
  {
    synchronized (this)
    {
      if (cities.size () > 0)
      {
        // The header shows a 1-based position and the count; for example, selectedIndex 1 of 5
        // cities gives "[2/5] " followed by the city label.
        headerText = "[" + String.valueOf (selectedIndex + 1) + "/" + String.valueOf (cities.size ()) + "] " + ((PlaceRecord) cities.elementAt (selectedIndex)).getLabel ();
        updateDate = ((PlaceRecord) cities.elementAt (selectedIndex)).getSavedAt ();
        forecasts = WeatherStore.getForLocation (((PlaceRecord) cities.elementAt (selectedIndex)).getIndex ());
        itemCount = forecasts.size ();
      }
      else
      {
        // With no cities, a fixed prompt replaces the header and an empty forecast list makes
        // itemCount 0, so paint takes its no-data branch.
        headerText = "Önce şehir tanımlayın.";
        updateDate = new Date();
        forecasts = new Vector();
        itemCount = forecasts.size ();             
      }
    }
  }

  // Sets the clip rectangle, limited to the canvas bounds
  private void clipTo (Graphics g, int x, int y, int width, int height)
  {
    // A rectangle that starts off-screen is pulled back to the edge and its size shrinks by the
    // overhang; for example, x = -5 and width 30 give x 0 and width 25. A start past the right or
    // bottom edge collapses to zero size.
    int newX;
    int newY;
    int newWidth;
    int newHeight;

    if (x < 0)
    {
      newX = 0;
      newWidth = width + x;
    }
    else if (x > getWidth ())
    {
      newX = getWidth ();
      newWidth = 0;
    }
    else
    {
      newX = x;
      newWidth = width;
    }

    if (y < 0)
    {
      newY = 0;
      newHeight = height + y;
    }
    else if (y > getHeight ())
    {
      newY = getHeight ();
      newHeight = 0;
    }
    else
    {
      newY = y;
      newHeight = height;
    }

    // Trims the far edge to the canvas; for example, x 160 and width 30 on a 176 px wide canvas
    // leave width 16.
    if (newX + newWidth > getWidth ())
    {
      newWidth = getWidth () - newX;
    }

    if (newY + newHeight > getHeight ())
    {
      newHeight = getHeight () - newY;
    }

    g.setClip (newX, newY, newWidth, newHeight);
  }

  /**
   * UP and DOWN scroll in 10 px steps within the content bounds. LEFT and RIGHT switch city,
   * reload its data and return to the top.
   */
  protected final void keyPressed (int keyCode)
  {
    int gameAction;

    synchronized (this)
    {
      if ((gameAction = getGameAction (keyCode)) == UP)
      {
        // Stops at 0 instead of going negative; for example, an offset of 7 goes straight to 0.
        if (scrollOffset > 10)
        {
          scrollOffset -= 10;
        }
        else
        {
          scrollOffset = 0;
        }

        repaint ();
      }
      else if (gameAction == DOWN)
      {
        // If all content fits on screen there is nothing to scroll. Otherwise the offset steps 10
        // px while a full step stays in range, else it snaps to the maximum; for example, with
        // content 156, canvas 120 and offset 30, 30 + 120 is not below 146, so the offset becomes
        // 36.
        if (getHeight () > headerHeight + (topLineHeight * 4) + (rowHeight * (itemCount - 1)) + footerHeight)
        {
          scrollOffset = 0;
        }
        else if (scrollOffset + getHeight () < headerHeight + (topLineHeight * 4) + (rowHeight * (itemCount - 1)) + footerHeight - 10)
        {
          scrollOffset += 10;
        }
        else
        {
          scrollOffset = headerHeight + (topLineHeight * 4) + (rowHeight * (itemCount - 1)) + footerHeight - getHeight ();
        }

        repaint ();
      }
      else if (gameAction == LEFT)
      {
        // The selection must change first, then loadSelected runs, so itemCount and forecasts
        // match the new city before paint runs.
        selectPrevious ();
        loadSelected ();
        scrollOffset = 0;
        
        repaint ();
      }
      else if (gameAction == RIGHT)
      {
        selectNext ();
        loadSelected ();
        scrollOffset = 0;
        
        repaint ();
      }
    }
  }

  /**
   * Held keys get the same handling as single presses, so scrolling and city switching go on while
   * the key is down.
   */
  protected final void keyRepeated (int keyCode)
  {
    int gameAction;

    synchronized (this)
    {
      if ((gameAction = getGameAction (keyCode)) == UP)
      {
        if (scrollOffset > 10)
        {
          scrollOffset -= 10;
        }
        else
        {
          scrollOffset = 0;
        }

        repaint ();
      }
      else if (gameAction == DOWN)
      {
        if (getHeight () > headerHeight + (topLineHeight * 4) + (rowHeight * (itemCount - 1)) + footerHeight)
        {
          scrollOffset = 0;
        }
        else if (scrollOffset + getHeight () < headerHeight + (topLineHeight * 4) + (rowHeight * (itemCount - 1)) + footerHeight - 10)
        {
          scrollOffset += 10;
        }
        else
        {
          scrollOffset = headerHeight + (topLineHeight * 4) + (rowHeight * (itemCount - 1)) + footerHeight - getHeight ();
        }

        repaint ();
      }
      else if (gameAction == LEFT)
      {
        selectPrevious ();
        loadSelected ();
        scrollOffset = 0;
        
        repaint ();
      }
      else if (gameAction == RIGHT)
      {
        selectNext ();
        loadSelected ();
        scrollOffset = 0;
        
        repaint ();
      }
    }
  }

  /**
   * Records the touch-down point both as the swipe origin and as the first drag reference.
   */
  protected final void pointerPressed (int x, int y)
  {
    pressX = x;
    pressY = y;

    dragX = x;
    dragY = y;
  }

  /**
   * Counts the gesture as a horizontal swipe when vertical travel stays under 40 px and horizontal
   * travel exceeds 20 px.
   */
  protected final void pointerReleased (int x, int y)
  {
    synchronized (this)
    {
      if ((pressX != -1) && (pressY != -1))
      {
        // && binds tighter than ||, so this reads as downward travel under 40 px or upward travel
        // under 40 px.
        if ((pressY <= y) && (y - pressY < 40) || (pressY > y) && (pressY - y < 40))
        {
          // Moving right shows the previous city and moving left shows the next; for example, a
          // press at x 100 and a release at x 60 is 40 px leftward and selects the next city.
          if ((pressX < x) && (x - pressX > 20))
          {
            selectPrevious ();
            loadSelected ();
            scrollOffset = 0;
            
            repaint ();
          }
          else if ((pressX > x) && (pressX - x > 20))
          {
            selectNext ();
            loadSelected ();
            scrollOffset = 0;
            
            repaint ();
          }
        }

        // Resetting to the sentinel ends the gesture, so a later release without a new press does
        // not count as a swipe.
        pressX = -1;
        pressY = -1;

        dragX = -1;
        dragY = -1;
      }
    }
  }

  /**
   * Scrolls by the finger movement since the previous drag event. A finger moving up (y
   * decreasing) increases scrollOffset, and a finger moving down decreases it.
   */
  protected final void pointerDragged (int x, int y)
  {
    synchronized (this)
    {
      // Without a previous position only the current one is stored below, so the first drag after
      // a reset does not scroll.
      if ((dragX != -1) && (dragY != -1))
      {
        if (dragY > y)
        {
          // Uses the same clamp as the DOWN key, with the drag distance as the step; for example,
          // a 15 px upward move adds 15 unless that would pass the maximum.
          if (getHeight () > headerHeight + (topLineHeight * 4) + (rowHeight * (itemCount - 1)) + footerHeight)
          {
            scrollOffset = 0;
          }
          else if (scrollOffset + getHeight () < headerHeight + (topLineHeight * 4) + (rowHeight * (itemCount - 1)) + footerHeight - (dragY - y))
          {
            scrollOffset += dragY - y;
          }
          else
          {
            scrollOffset = headerHeight + (topLineHeight * 4) + (rowHeight * (itemCount - 1)) + footerHeight - getHeight ();
          }

          repaint ();
        }
        else if (dragY < y)
        {
          // Dragging down reduces the offset by the distance moved, stopping at 0.
          if (scrollOffset > y - dragY)
          {
            scrollOffset -= y - dragY;
          }
          else
          {
            scrollOffset = 0;
          }

          repaint ();
        }
      }

      // Updated on every event, so the next call measures only new movement.
      dragX = x;
      dragY = y;
    }
  }

  /**
   * Recomputes the layout on each call, since row height and content can change, then draws
   * header, top lines, rows and footer shifted up by scrollOffset. The updating banner is drawn
   * last so it stays on top.
   */
  protected final void paint (Graphics g)
  {
    synchronized (this)
    {
      // Header height is set before the branch because both the data and the no-data branches draw
      // the header.
      headerHeight = headerFont.getHeight () + 2;

      int[] columnWidths;
      int pos;
      int totalWidth;
      String description;
      String humidity;
      String windSpeed;
      String temperature;
      int oldClipX;
      int oldClipY;
      int oldClipWidth;
      int oldClipHeight;

      g.setColor (0xFFFFFF);
      g.fillRect (0, 0, getWidth (), getHeight ());

      if (itemCount > 0)
      {
        columnWidths = new int[4];

        topLineHeight = topLineFont.getHeight () + 2;
        rowHeight = rowFont.getHeight () + 2;
        footerHeight = dateFont.getHeight () + 2;

        for (int i = 0; i < 4; i++)
        {
          columnWidths[i] = 0;
        }

        // First pass over rows 1 onward sizes column 0 to the widest icon, column 1 to the widest
        // day name and column 3 to the widest low/high text, each with 2 px padding. Entry 0 is
        // left out because it is drawn in the top lines.
        for (int i = 1; i < itemCount; i++)
        {
          Image icon = ((WeatherDay) forecasts.elementAt (i)).getIcon ();
          temperature = ((WeatherDay) forecasts.elementAt (i)).getLowTemp (SettingsStore.isCelsius ()) + " / " + ((WeatherDay) forecasts.elementAt (i)).getHighTemp (SettingsStore.isCelsius ());

          // A taller icon raises rowHeight for every row, which later switches the row text to
          // vertical centring.
          if ((icon != null) && (rowHeight < icon.getHeight ()))
          {
            rowHeight = icon.getHeight () + 2;
          }

          if ((icon != null) && (columnWidths[0] < icon.getWidth ()))
          {
            columnWidths[0] = icon.getWidth () + 2;
          }

          if (columnWidths[1] < rowFont.stringWidth (((WeatherDay) forecasts.elementAt (i)).getDayName ()) + 2)
          {
            columnWidths[1] = rowFont.stringWidth (((WeatherDay) forecasts.elementAt (i)).getDayName ()) + 2;
          }

          if (columnWidths[3] < rowFont.stringWidth (temperature) + 2)
          {
            columnWidths[3] = rowFont.stringWidth (temperature) + 2;
          }
        }

        totalWidth = 0;

        for (int i = 0; i < 4; i++)
        {
          if (i != 2)
          {
            totalWidth += columnWidths[i];
          }
        }

        // The description column gets the width left over; for example, a 176 px canvas with
        // columns of 26, 40 and 50 leaves 60. The width is floored at 0 on narrow screens.
        columnWidths[2] = getWidth () - totalWidth;

        if (columnWidths[2] < 0)
        {
          columnWidths[2] = 0;
        }

        pos = 0;

        // Re-clamps the offset, because rowHeight may have grown or the city changed since the
        // input handlers last checked.
        if (getHeight () > headerHeight + (topLineHeight * 4) + (rowHeight * (itemCount - 1)) + footerHeight)
        {
          scrollOffset = 0;
        }
        else if (scrollOffset + getHeight () > headerHeight + (topLineHeight * 4) + (rowHeight * (itemCount - 1)) + footerHeight)
        {
          scrollOffset = headerHeight + (topLineHeight * 4) + (rowHeight * (itemCount - 1)) + footerHeight - getHeight ();
        }

        // pos walks down the content in canvas coordinates, starting above the top by the scrolled
        // amount.
        pos -= scrollOffset;

        g.setColor (0x0066FF);
        g.fillRect (0, pos, getWidth (), headerHeight);

        // The clip is saved and restored around each clipped drawString, so later drawing is not
        // limited to the text box.
        oldClipX = g.getClipX ();
        oldClipY = g.getClipY ();
        oldClipWidth = g.getClipWidth ();
        oldClipHeight = g.getClipHeight ();

        g.setFont (headerFont);
        g.setColor (0xFFFFFF);
        clipTo(g, (getWidth () - headerFont.stringWidth (headerText))/2, pos + 1, headerFont.stringWidth (headerText), headerHeight - 1);
        g.drawString (headerText, (getWidth () - headerFont.stringWidth (headerText))/2, pos + headerHeight - 1, Graphics.LEFT | Graphics.BOTTOM);

        g.setClip (oldClipX, oldClipY, oldClipWidth, oldClipHeight);

        pos += headerHeight;

        g.setColor (0xFFFFFF);
        g.fillRect (0, pos, getWidth (), topLineHeight * 4);
        // The four top lines show entry 0's low temperature, description, humidity and wind speed,
        // each centred and clipped to its own line. SettingsStore.isCelsius picks the units for
        // both temperature and wind.
        temperature = ((WeatherDay) forecasts.elementAt (0)).getLowTemp (SettingsStore.isCelsius ());
        description = ((WeatherDay) forecasts.elementAt (0)).getDescription ();
        humidity = ((WeatherDay) forecasts.elementAt (0)).getHumidity ();
        windSpeed = ((WeatherDay) forecasts.elementAt (0)).getWindSpeed (SettingsStore.isCelsius ());

        oldClipX = g.getClipX ();
        oldClipY = g.getClipY ();
        oldClipWidth = g.getClipWidth ();
        oldClipHeight = g.getClipHeight ();

        g.setFont (topLineFont);
        g.setColor (0x000000);
        clipTo(g, (getWidth () - topLineFont.stringWidth (temperature))/2, pos + 1, topLineFont.stringWidth (temperature), topLineHeight - 1);
        g.drawString (temperature, (getWidth () - topLineFont.stringWidth (temperature))/2, pos + topLineHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
        clipTo(g, (getWidth () - topLineFont.stringWidth (description))/2, pos + topLineHeight + 1, topLineFont.stringWidth (description), topLineHeight - 1);
        g.drawString (description, (getWidth () - topLineFont.stringWidth (description))/2, pos + topLineHeight + topLineHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
        clipTo(g, (getWidth () - topLineFont.stringWidth (humidity))/2, pos + topLineHeight + topLineHeight + 1, topLineFont.stringWidth (humidity), topLineHeight - 1);
        g.drawString (humidity, (getWidth () - topLineFont.stringWidth (humidity))/2, pos + topLineHeight + topLineHeight + topLineHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
        clipTo(g, (getWidth () - topLineFont.stringWidth (windSpeed))/2, pos + topLineHeight + topLineHeight + topLineHeight + 1, topLineFont.stringWidth (windSpeed), topLineHeight - 1);
        g.drawString (windSpeed, (getWidth () - topLineFont.stringWidth (windSpeed))/2, pos + topLineHeight + topLineHeight + topLineHeight + topLineHeight - 1, Graphics.LEFT | Graphics.BOTTOM);

        g.setClip (oldClipX, oldClipY, oldClipWidth, oldClipHeight);

        pos += topLineHeight * 4;

        // Draws entries 1 onward as rows of icon, day name, description and temperature, placed
        // left to right by the widths computed above.
        for (int i = 1; i < itemCount; i++)
        {
          int oldClipX2;
          int oldClipY2;
          int oldClipWidth2;
          int oldClipHeight2;
          int x;

          // Alternates two blue shades by row parity so adjacent rows stand apart.
          if (i%2 == 1)
          {
            g.setColor (0x99CCFF);
            g.fillRect (0, pos, getWidth (), rowHeight);
            g.setFont (rowFont);
            g.setColor (0x000000);
          }
          else
          {
            g.setColor (0x66CCFF);
            g.fillRect (0, pos, getWidth (), rowHeight);
            g.setFont (rowFont);
            g.setColor (0x000000);
          }

          oldClipX2 = g.getClipX ();
          oldClipY2 = g.getClipY ();
          oldClipWidth2 = g.getClipWidth ();
          oldClipHeight2 = g.getClipHeight ();

          clipTo(g, 1, pos + 1, columnWidths[0] - 1, rowHeight - 1);
          if (((WeatherDay) forecasts.elementAt (i)).getIcon () != null)
          {
            g.drawImage (((WeatherDay) forecasts.elementAt (i)).getIcon (), 2, pos + rowHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
          }
          x = columnWidths[0];

          clipTo(g, x + 1, pos + 1, columnWidths[1] - 1, rowHeight - 1);
          // When rowHeight is still the font height plus 2, text sits on the row bottom. When an
          // icon made rows taller, the text is centred; for example, row 30 and font 12 put the
          // bottom at pos + 9 + 12 - 1 = pos + 20.
          if (rowHeight == rowFont.getHeight () + 2)
          {
            g.drawString (((WeatherDay) forecasts.elementAt (i)).getDayName (), x + 2, pos + rowHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
          }
          else
          {
            g.drawString (((WeatherDay) forecasts.elementAt (i)).getDayName (), x + 2, pos + (rowHeight - rowFont.getHeight ())/2 + rowFont.getHeight () - 1, Graphics.LEFT | Graphics.BOTTOM);
          }
          x += columnWidths[1];

          clipTo(g, x + 1, pos + 1, columnWidths[2] - 1, rowHeight - 1);
          if (rowHeight == rowFont.getHeight () + 2)
          {
            // The description is centred inside column 2 by adding half of the column's spare
            // width to its left edge.
            g.drawString (((WeatherDay) forecasts.elementAt (i)).getDescription (), x + (columnWidths[2] - rowFont.stringWidth (((WeatherDay) forecasts.elementAt (i)).getDescription ()))/2 + 2, pos + rowHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
          }
          else
          {
            g.drawString (((WeatherDay) forecasts.elementAt (i)).getDescription (), x + (columnWidths[2] - rowFont.stringWidth (((WeatherDay) forecasts.elementAt (i)).getDescription ()))/2 + 2, pos + (rowHeight - rowFont.getHeight ())/2 + rowFont.getHeight () - 1, Graphics.LEFT | Graphics.BOTTOM);
          }
          x += columnWidths[2];

          temperature = ((WeatherDay) forecasts.elementAt (i)).getLowTemp (SettingsStore.isCelsius ()) + " / " + ((WeatherDay) forecasts.elementAt (i)).getHighTemp (SettingsStore.isCelsius ());

          clipTo(g, x + 1, pos + 1, columnWidths[3] - 1, rowHeight - 1);
          if (rowHeight == rowFont.getHeight () + 2)
          {
            g.drawString (temperature, x + 2, pos + rowHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
          }
          else
          {
            g.drawString (temperature, x + 2, pos + (rowHeight - rowFont.getHeight ())/2 + rowFont.getHeight () - 1, Graphics.LEFT | Graphics.BOTTOM);
          }

          pos += rowHeight;

          g.setClip (oldClipX2, oldClipY2, oldClipWidth2, oldClipHeight2);
        }

        // The footer position is recomputed from the content total minus the scroll, which is
        // where the last row ended.
        pos = headerHeight + (topLineHeight * 4) + (rowHeight * (itemCount - 1));

        pos -= scrollOffset;

        String dateStr = StringFormats.formatDate (updateDate);

        oldClipX = g.getClipX ();
        oldClipY = g.getClipY ();
        oldClipWidth = g.getClipWidth ();
        oldClipHeight = g.getClipHeight ();

        g.setFont (dateFont);
        g.setColor (0x000000);
        clipTo(g, (getWidth () - dateFont.stringWidth (dateStr))/2, pos + 1, dateFont.stringWidth (dateStr), footerHeight - 1);
        g.drawString (dateStr, (getWidth () - dateFont.stringWidth (dateStr))/2, pos + footerHeight - 1, Graphics.LEFT | Graphics.BOTTOM);

        g.setClip (oldClipX, oldClipY, oldClipWidth, oldClipHeight);
      }
      else
      {
        // With no data, the layout heights and scroll are zeroed so the scroll handlers see no
        // content. Then the header and a centred no-data message are drawn.
        topLineHeight = 0;
        rowHeight = 0;
        footerHeight = 0;
        scrollOffset = 0;

        pos = 0;

        g.setColor (0x0066FF);
        g.fillRect (0, pos, getWidth (), headerHeight);
        oldClipX = g.getClipX ();
        oldClipY = g.getClipY ();
        oldClipWidth = g.getClipWidth ();
        oldClipHeight = g.getClipHeight ();
        g.setFont (headerFont);
        g.setColor (0xFFFFFF);
        clipTo(g, (getWidth () - headerFont.stringWidth (headerText))/2, pos + 1, headerFont.stringWidth (headerText), headerHeight - 1);
        g.drawString (headerText, (getWidth () - headerFont.stringWidth (headerText))/2, pos + headerHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
        g.setFont (boldFont);
        g.setColor (0x000000);
        clipTo(g, (getWidth () - boldFont.stringWidth ("Veri yok."))/2, pos + (getHeight () - headerHeight)/2, boldFont.stringWidth ("Veri yok."), boldFont.getHeight ());
        g.drawString ("Veri yok.", (getWidth () - boldFont.stringWidth ("Veri yok."))/2, pos + (getHeight () - headerHeight)/2 + boldFont.getHeight (), Graphics.LEFT | Graphics.BOTTOM);
        g.setClip (oldClipX, oldClipY, oldClipWidth, oldClipHeight);
      }

      // The banner uses fixed canvas coordinates, not shifted by scrollOffset, so it stays in the
      // top-right corner over the header.
      if (updating)
      {
        g.setColor (0xFFCC99);
        g.fillRect (getWidth () - headerFont.stringWidth ("Güncelleniyor..."), 0, headerFont.stringWidth ("Güncelleniyor..."), statusFont.getHeight () + 2);
        oldClipX = g.getClipX ();
        oldClipY = g.getClipY ();
        oldClipWidth = g.getClipWidth ();
        oldClipHeight = g.getClipHeight ();
        g.setFont (statusFont);
        g.setColor (0x660000);
        clipTo(g, getWidth () - headerFont.stringWidth ("Güncelleniyor..."), 1, headerFont.stringWidth ("Güncelleniyor..."), statusFont.getHeight () + 1);
        g.drawString ("Güncelleniyor...", getWidth () - headerFont.stringWidth ("Güncelleniyor..."), statusFont.getHeight () + 1, Graphics.LEFT | Graphics.BOTTOM);
        g.setClip (oldClipX, oldClipY, oldClipWidth, oldClipHeight);
      }
    }
  }

  /**
   * Turns on the banner and asks for a redraw. The displayed data stays as it is until
   * finishUpdating.
   */
  public final void startUpdating ()
  {
    synchronized (this)
    {
      updating = true;

      repaint ();
    }
  }

  /**
   * The city list is reloaded because the update may have added or removed cities. The selection
   * is clamped to the new index range, and paint clamps scrollOffset.
   */
  public final void finishUpdating ()
  {
    synchronized (this)
    {
      updating = false;

      cities = LocationStore.getLocations ();

      if (cities.size () > 0)
      {
        // For example, with selectedIndex 4 and only 3 cities left, the last city, index 2, is
        // selected.
        if (selectedIndex > cities.size () - 1)
        {
          selectedIndex = cities.size () - 1;
        }
        else if (selectedIndex < 0)
        {
          selectedIndex = 0;
        }
      }
      else
      {
        selectedIndex = 0;
      }

      loadSelected ();

      repaint ();
    }
  }

  /**
   * Returns the PlaceRecord index of the shown city, or 0 when the list is empty, without calling
   * elementAt.
   */
  public final int getSelectedCityId ()
  {
    synchronized (this)
    {
      if (cities.size () > 0)
      {
        return ((PlaceRecord) cities.elementAt (selectedIndex)).getIndex ();
      }
      else
      {
        return 0;
      }
    }
  }
}
