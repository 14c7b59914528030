package com.example.para_passagens_venda_lite;

/** MainActivity's companion object. */
public final class MainActivityCompanion {
}
