/*
 * WeatherDay keeps its values in the units named by the constructor flag (true means Celsius and
 * km/h) and converts them on read.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WeatherDayTest
{
	@Test
	public void temperaturesConvertBetweenCelsiusAndFahrenheit()
	{
		WeatherDay si = new WeatherDay(1, true);
		si.setLow(21);
		si.setHigh(-5);
		// The conversion truncates: 21 °C gives 21 * 9 / 5 = 37 and 37 + 32 = 69 °F. So the values
		// do not round-trip, since 70 °F reads back as 21 °C. For -5 °C: -9 + 32 = 23.
		assertEquals("21°C 69°F -5°C 23°F", si.getLowTemp(true) + " " + si.getLowTemp(false) + " " + si.getHighTemp(true) + " " + si.getHighTemp(false));
		WeatherDay us = new WeatherDay(1, false);
		us.setLow(70);
		us.setHigh(14);
		assertEquals("21°C 70°F -10°C 14°F", us.getLowTemp(true) + " " + us.getLowTemp(false) + " " + us.getHighTemp(true) + " " + us.getHighTemp(false));
	}

	@Test
	public void windSpeedConvertsBetweenKilometresAndMilesAndLeavesOtherTextAlone()
	{
		WeatherDay si = new WeatherDay(1, true);
		si.setWindSpeed("Wind: NW at 100 km/h");
		assertEquals("Wind: NW at 100 km/h", si.getWindSpeed(true));
		// 100 km/h gives 62 mph and 100 mph gives 161 km/h. Wind text without a speed, such as
		// "Calm", is returned unchanged in both directions.
		assertEquals("Wind: NW at 62 mph", si.getWindSpeed(false));
		WeatherDay us = new WeatherDay(1, false);
		us.setWindSpeed("Wind: N at 100 mph");
		assertEquals("Wind: N at 161 km/h", us.getWindSpeed(true));
		assertEquals("Wind: N at 100 mph", us.getWindSpeed(false));
		us.setWindSpeed("Calm");
		si.setWindSpeed("Calm");
		assertEquals("Calm", us.getWindSpeed(true));
		assertEquals("Calm", si.getWindSpeed(false));
	}
}
