/*
 * Command that points to a class, a method or a lambda so that it can be navigated to. It
 * normalises null parameter types and a null signature to empty values and can convert itself to a
 * NavigationRequest.
 */
package com.zendeno.integrations.commands

import com.zendeno.integrations.protocol.NavigationRequest

@Serialize
class NavigationCommand(
  packageName: String,
  className: String,
  lambdaStart: Int,
  lambdaContiguous: Boolean,
  methodName: String?,
  parameterTypes: Array<out String>?,
  methodSignature: String?,
  sessionId: String,
  isBytecode: Boolean
) : Command(sessionId)
{

  @Serialize
  val parameterTypes = parameterTypes ?: arrayOf()

  @Serialize
  val methodSignature = methodSignature ?: ""

  @Serialize
  val packageName = packageName

  @Serialize
  val className = className

  @Serialize
  val lambdaStart = lambdaStart

  @Serialize(2)
  val lambdaContiguous = lambdaContiguous

  @Serialize
  val methodName = methodName

  @Serialize
  val isBytecode = isBytecode

  /**
   * lambdaStart and lambdaContiguous have no place in the request, so they are dropped here. The
   * already-normalised arrays and strings are passed in place of the raw constructor arguments.
   */
  override fun toLegacyRequest() =
      NavigationRequest(
          packageName,
          className,
          methodName,
          parameterTypes,
          methodSignature,
          sessionId,
          isBytecode
      )

  /**
   * Passes empty strings, nulls, -1 and false, so the null-to-empty defaults above apply to this
   * constructor as well.
   */
  @Suppress("UNUSED")
  private constructor() : this("", "", -1, true, null, null, null, "", false)
}
