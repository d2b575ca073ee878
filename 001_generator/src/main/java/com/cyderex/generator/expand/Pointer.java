package com.cyderex.generator.expand;

/**
 * A pointer to element {@link #getPointedElement()} that was obtained with
 * {@link #getAddedContext() added context} while expanding element
 * {@link #getSourceElement()}. May be rendered as a proxy root if pointer
 * following is enabled on the document which holds {@link #getSourceElement()}:
 * <dl>
 * <dt>Target of</dt>
 * <dd>{@link CommonElement#getChildPointers()}</dd>
 * <dd>{@link PointerElement#toPointer()}</dd>
 * </dl>
 * 
 */
public interface Pointer
{
  /**
   * 
   * @return the element whose expansion contains this pointer.
   */
  RealElement getSourceElement();	  
  
  /**
   * The element to which this pointer points to. If pointer following is
   * disabled, this is to be rendered instead of a proxy root for this pointer.
   * 
   * @return the pointed to element.
   */
  RealElement getPointedElement();
  
  /**
   * The context this pointer adds to the contexts of the pointed to element.
   * 
   * @return the added context.
   */
  Context getAddedContext();
}
