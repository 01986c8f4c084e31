package com.ixveria.ixveria.data.model

/**
 * Only the type of IsThereAdvertiseResponse.location; no field of it is read.
 */
class LocationDto
