package com.welneria.codeeditor.completion;

import java.util.List;

/**
 * What compileAndCollect returns: the completions registered for the compiled sources (null when
 * nothing was compiled) and the compiler's error output (empty when there was none).
 */
public class CompletionResult<C> {
  private final List<C> completions;
  private final String compileError;

  public CompletionResult( List<C> completions, String compileError )
  {
    this.completions = completions;
    this.compileError = compileError;
  }

  public List<C> getCompletions()
  {
    return completions;
  }

  public String getCompileError()
  {
    return compileError;
  }
}
