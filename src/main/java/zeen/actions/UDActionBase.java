package zeen.actions;

import org.openqa.selenium.WebDriver;

/**
 * Base of the user-defined actions that TestRunner loads from package zeen.udActions. A step
 * names an action by its simple class name and runs action(target, value).
 */
public abstract class UDActionBase {
  /**
   * Set through setDriver. Subclasses such as SetField use it in action, so it must be set before
   * action runs.
   */
  protected WebDriver driver;
  protected String description;

  public void setDriver(WebDriver driver) {
    this.driver = driver;
  }

  /**
   * Sets description, the log prefix of the action's report lines.
   */
  public abstract void setDescription();

  public String getDescription() {
    return description;
  }

  /**
   * target and value arrive as the step gives them, for example action("name", "Bob").
   */
  public abstract void action(String target, String value) throws Exception;
}
