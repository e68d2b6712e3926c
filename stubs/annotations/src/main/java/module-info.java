// Stand-in for the annotations module, whose published artifact may not be used here: the three
// annotations that the sources put on their code, with no behaviour of their own.
module org.jetbrains.annotations {
  // Unlike the published module, org.intellij.lang.annotations is not exported.
  exports org.jetbrains.annotations;
}
