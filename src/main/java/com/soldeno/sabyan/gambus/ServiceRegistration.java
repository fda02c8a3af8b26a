package com.soldeno.sabyan.gambus;

/** Type of the screens' service-registration fields, which nothing ever sets (they stay null). */
public final class ServiceRegistration
{
}
