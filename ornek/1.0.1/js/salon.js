console.log("Salon 1.0.1");
