/*
 * Checked exception for a task rejected during validation, carrying a reason code, whether the
 * rejection may be overridden, and an optional object with extra detail for the caller.
 */
package com.solrotix.marcus.agent.scheduler;

/**
 * Exception thrown when a {@link Task} is not valid for inclusion or execution.
 * 
 */
public class ValidationException
  extends Exception
{
private static final long serialVersionUID = 200809291556L;

  public enum ValidationCode
  {
    END_BEFORE_START,
    INCOMPLETE_INFORMATION,
    INVALID_INFORMATION,
    CONFLICT
  }
  
  private ValidationCode code = null;
  private boolean overridable = false;
  private Object additionalInformation;
  
  public
  ValidationException (ValidationCode code_, boolean overridable_, String message_)
  {
    // Delegates with no additional information, so getAdditionalInformation returns null.
    this(code_, overridable_, message_,null);
  }
  
  public
  ValidationException (ValidationCode code_, boolean overridable_, String message_, Object additionalInformation_)
  {
    super(message_);
    
    code = code_;
    // Stored as given; this class never reads it, leaving the choice to override to whoever
    // catches the exception.
    overridable = overridable_;
    additionalInformation = additionalInformation_;
  }
  
  public ValidationCode 
  getCode ()
  {
    return code;
  }
  
  public boolean
  isOverridable()
  {
    return overridable;
  }
  
  public Object getAdditionalInformation ()
  {
    return additionalInformation;
  }
  
  
}
