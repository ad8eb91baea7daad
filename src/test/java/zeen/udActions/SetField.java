package zeen.udActions;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

import zeen.actions.UDActionBase;

/** A user-defined keyword: replaces the text of the field named by the target, adding no key. */
public class SetField extends UDActionBase {
  public void setDescription() {
    // The trailing space separates this prefix from the text logged after it.
    description = "Setting field ";
  }

  public void action(String target, String value) {
    final WebElement field = driver.findElement(By.id(target));
    // Cleared first, so the value replaces the old text instead of being appended to it.
    field.clear();
    field.sendKeys(value);
  }
}
